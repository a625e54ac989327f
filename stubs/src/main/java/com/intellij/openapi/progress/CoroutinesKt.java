/*
 * Stand-in (shadow) for the platform's Kotlin file facade com.intellij.openapi.progress.CoroutinesKt,
 * for running the plug-in without the IDE. It keeps the members of kotlin-compiler's version
 * (blocking contexts and lock permits, which the stand-in's application answers with an empty
 * context) and adds runBlockingCancellable: it runs a suspend block on the calling thread and turns
 * a cancellation of the current progress into a ProcessCanceledException.
 */
package com.intellij.openapi.progress;

import com.intellij.concurrency.ThreadContext;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

/**
 * Bridges between coroutines and blocking code.
 */
public final class CoroutinesKt {
  private static final Logger LOG = Logger.getInstance(CoroutinesKt.class);

  private CoroutinesKt() {
  }

  /**
   * Runs the blocking action with the coroutine's context installed as the thread's context.
   */
  public static <T> Object blockingContext(@NotNull Function0<? extends T> action, @NotNull Continuation<? super T> continuation) {
    return blockingContextInner(continuation.getContext(), action);
  }

  /**
   * The context as installed on a thread: without its dispatcher.
   */
  public static @NotNull CoroutineContext prepareForInstallation(@NotNull CoroutineContext context) {
    return context.minusKey(ContinuationInterceptor.Key);
  }

  /**
   * Runs the action with the context installed as the thread's context.
   */
  public static <T> T blockingContextInner(@NotNull CoroutineContext context, @NotNull Function0<? extends T> action)
      throws ProcessCanceledException {
    try (AccessToken ignored = ThreadContext.installThreadContext(prepareForInstallation(context), true)) {
      return action.invoke();
    }
  }

  /**
   * The lock permit for the thread's current context.
   */
  public static @NotNull CoroutineContext getLockPermitContext(boolean shared) {
    CoroutineContext current = ThreadContext.currentThreadContextOrNull();
    return getLockPermitContext(current == null ? EmptyCoroutineContext.INSTANCE : current, shared);
  }

  /**
   * The lock permit for the context, as the application gives it.
   */
  public static @NotNull CoroutineContext getLockPermitContext(@NotNull CoroutineContext context, boolean shared) {
    return ApplicationManager.getApplication().getLockStateAsCoroutineContext(context, shared);
  }

  /**
   * Hands a lock permit back to the application.
   */
  public static void closeLockPermitContext(@NotNull CoroutineContext context) {
    ApplicationManager.getApplication().returnPermitFromContextElement(context);
  }

  /**
   * Runs the suspend block on this thread until it completes. A cancelled progress or a cancelled
   * block ends it with ProcessCanceledException.
   */
  public static <T> T runBlockingCancellable(
      @NotNull Function2<? super CoroutineScope, ? super Continuation<? super T>, ?> action) {
    ProgressManager.checkCanceled();
    try {
      T result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, action);
      ProgressManager.checkCanceled();
      return result;
    }
    catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      throw new ProcessCanceledException(interrupted);
    }
    catch (CancellationException cancelled) {
      if (cancelled instanceof ProcessCanceledException pce) {
        throw pce;
      }
      LOG.debug(cancelled);
      throw new ProcessCanceledException(cancelled);
    }
  }
}
