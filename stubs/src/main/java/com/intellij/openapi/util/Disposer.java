/*
 * Stand-in (shadow) for the platform class com.intellij.openapi.util.Disposer, for running the
 * plug-in without the IDE. It keeps every member of kotlin-compiler's version, working on the
 * jar's ObjectTree as before, and adds newDisposable(parent, name) and tryRegister.
 */
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tree of disposables: a parent disposes its children first.
 */
public final class Disposer {
  private static final ObjectTree ourTree = new ObjectTree();
  private static boolean ourDebugMode;

  private Disposer() {
  }

  /**
   * A new disposable that does nothing itself.
   */
  public static @NotNull Disposable newDisposable() {
    return newDisposable("newDisposable");
  }

  /**
   * A new disposable showing the debug name.
   */
  public static @NotNull Disposable newDisposable(@NotNull String debugName) {
    return new Disposable() {
      @Override
      public void dispose() {
      }

      @Override
      public String toString() {
        return debugName;
      }
    };
  }

  /**
   * A new disposable showing the debug name, disposed with the parent.
   */
  public static @NotNull Disposable newDisposable(@NotNull Disposable parentDisposable, @NotNull String debugName) {
    Disposable disposable = newDisposable(debugName);
    register(parentDisposable, disposable);
    return disposable;
  }

  /**
   * Disposes the child with the parent.
   *
   * @throws IncorrectOperationException when the parent is already disposed
   */
  public static void register(@NotNull Disposable parent, @NotNull Disposable child) throws IncorrectOperationException {
    ourTree.register(parent, child);
  }

  /**
   * Registers the child under the parent unless the parent is already disposed.
   *
   * @return whether the child was registered
   */
  public static boolean tryRegister(@NotNull Disposable parent, @NotNull Disposable child) {
    try {
      register(parent, child);
      return true;
    }
    catch (IncorrectOperationException disposed) {
      return false;
    }
  }

  /**
   * Disposes the disposable and its children.
   */
  public static void dispose(@NotNull Disposable disposable) {
    dispose(disposable, true);
  }

  /**
   * Disposes the disposable and its children; an unregistered one is disposed only when asked to.
   */
  public static void dispose(@NotNull Disposable disposable, boolean processUnregistered) {
    ourTree.executeAll(disposable, processUnregistered);
  }

  public static @NotNull ObjectTree getTree() {
    return ourTree;
  }

  public static boolean isDebugMode() {
    return ourDebugMode;
  }

  /**
   * Where the disposable was disposed, when that was recorded.
   */
  public static @Nullable Throwable getDisposalTrace(@NotNull Disposable disposable) {
    return ourTree.getDisposalTrace(disposable);
  }
}
