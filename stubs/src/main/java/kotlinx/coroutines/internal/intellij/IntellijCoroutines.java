/*
 * Stand-in for kotlinx.coroutines.internal.intellij.IntellijCoroutines, a class of the platform's
 * own build of kotlinx-coroutines, for running the plug-in without the IDE. The core's thread
 * context asks it for the coroutine context of the current thread; with the stock coroutines
 * library there is none, so it answers null. Without it pooled threads fail to start.
 */
package kotlinx.coroutines.internal.intellij;

import kotlin.coroutines.CoroutineContext;

import org.jetbrains.annotations.Nullable;

/**
 * The coroutine context a thread runs under.
 */
public final class IntellijCoroutines {
  public static final IntellijCoroutines INSTANCE = new IntellijCoroutines();

  private IntellijCoroutines() {
  }

  /**
   * The coroutine context of the current thread: none with the stock coroutines library.
   */
  public @Nullable CoroutineContext currentThreadCoroutineContext() {
    return null;
  }
}
