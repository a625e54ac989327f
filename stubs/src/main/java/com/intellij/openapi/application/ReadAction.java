/*
 * Stand-in (shadow) for the platform class com.intellij.openapi.application.ReadAction, for running
 * the plug-in without the IDE. It keeps run and compute of kotlin-compiler's version and adds
 * computeBlocking and nonBlocking; all of them run the work in the application's read action.
 */
package com.intellij.openapi.application;

import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

import standin.NonBlockingRead;

/**
 * Runs code under the read lock.
 *
 * @param <T> the result type of a subclass' action
 */
public abstract class ReadAction<T> extends BaseActionRunnable<T> {

  /**
   * Runs the action in a read action.
   */
  public static <E extends Throwable> void run(@NotNull ThrowableRunnable<E> action) throws E {
    compute(() -> {
      action.run();
      return null;
    });
  }

  /**
   * Computes the value in a read action.
   */
  public static <T, E extends Throwable> T compute(@NotNull ThrowableComputable<T, E> action) throws E {
    return ApplicationManager.getApplication().runReadAction(action);
  }

  /**
   * Computes the value in a read action that waits for a running write action to end.
   */
  public static <T, E extends Throwable> T computeBlocking(@NotNull ThrowableComputable<T, E> action) throws E {
    return compute(action);
  }

  /**
   * A read action to configure and then run synchronously or on an executor.
   */
  public static <T> @NotNull NonBlockingReadAction<T> nonBlocking(@NotNull Callable<? extends T> task) {
    return new NonBlockingRead<>(task);
  }
}
