/*
 * Stand-in (shadow) for the platform interface com.intellij.openapi.application.Application, for
 * running the plug-in without the IDE. It keeps every member of kotlin-compiler's version and adds
 * exit and assertIsNonDispatchThread as default methods, so the core's MockApplication still
 * implements it; exit hands the exit code to the stand-in host, which saves state and ends the
 * process.
 */
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.concurrency.ThreadingAssertions;

import java.util.concurrent.Future;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.Host;

/**
 * The application: threading, read/write actions, pooled threads and the application's services.
 */
public interface Application extends ComponentManager {

  default void invokeLaterOnWriteThread(@NotNull Runnable action) {
    invokeLater(action, getDefaultModalityState());
  }

  default void invokeLaterOnWriteThread(@NotNull Runnable action, @NotNull ModalityState modal) {
    invokeLater(action, modal, getDisposed());
  }

  void runReadAction(@NotNull Runnable action);

  <T> T runReadAction(@NotNull Computable<T> computation);

  <T, E extends Throwable> T runReadAction(@NotNull ThrowableComputable<T, E> computation) throws E;

  void runWriteAction(@NotNull Runnable action);

  <T> T runWriteAction(@NotNull Computable<T> computation);

  <T, E extends Throwable> T runWriteAction(@NotNull ThrowableComputable<T, E> computation) throws E;

  boolean hasWriteAction(@NotNull Class<?> actionClass);

  default <T, E extends Throwable> T runWriteIntentReadAction(@NotNull ThrowableComputable<T, E> computation) throws E {
    assertWriteIntentLockAcquired();
    return computation.compute();
  }

  void assertReadAccessAllowed();

  void assertWriteAccessAllowed();

  void assertIsDispatchThread();

  /**
   * Fails when called on the event dispatch thread.
   */
  default void assertIsNonDispatchThread() {
    ThreadingAssertions.assertBackgroundThread();
  }

  void assertWriteIntentLockAcquired();

  void addApplicationListener(@NotNull ApplicationListener listener, @NotNull Disposable parent);

  boolean holdsReadLock();

  boolean isWriteAccessAllowed();

  boolean isReadAccessAllowed();

  boolean isDispatchThread();

  boolean isWriteIntentLockAcquired();

  void invokeLater(@NotNull Runnable runnable);

  void invokeLater(@NotNull Runnable runnable, @NotNull Condition<?> expired);

  void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state);

  void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state, @NotNull Condition<?> expired);

  void invokeAndWait(@NotNull Runnable runnable, @NotNull ModalityState modalityState) throws ProcessCanceledException;

  @NotNull ModalityState getCurrentModalityState();

  @NotNull ModalityState getDefaultModalityState();

  @NotNull ModalityState getAnyModalityState();

  boolean isUnitTestMode();

  boolean isHeadlessEnvironment();

  @NotNull Future<?> executeOnPooledThread(@NotNull Runnable action);

  boolean isInternal();

  boolean isEAP();

  /**
   * Ends the application: saves the state (when saving is allowed) and exits the process with the
   * given code. The flags are accepted as the platform takes them; the stand-in never asks for
   * confirmation and never restarts.
   */
  default void exit(boolean force, boolean exitConfirmed, boolean restart, int exitCode) {
    Host.exit(exitCode);
  }

  default @NotNull CoroutineContext getLockStateAsCoroutineContext(@NotNull CoroutineContext context, boolean shared) {
    return EmptyCoroutineContext.INSTANCE;
  }

  default void returnPermitFromContextElement(@NotNull CoroutineContext context) {
  }

  default @Nullable String isLockingProhibited() {
    return null;
  }
}
