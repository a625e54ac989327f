/*
 * Stand-in for the platform interface com.intellij.openapi.application.NonBlockingReadAction, for
 * running the plug-in without the IDE. It declares the members the plug-in calls; the stand-in's
 * implementation is standin.NonBlockingRead.
 */
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.CancellablePromise;

/**
 * A read action that is given up when it expires. Each configuring call returns a new action.
 *
 * @param <T> the computed value's type
 */
public interface NonBlockingReadAction<T> {

  /**
   * The action expires once the condition holds.
   */
  @NotNull NonBlockingReadAction<T> expireWhen(@NotNull BooleanSupplier expireCondition);

  /**
   * The action expires once the parent is disposed.
   */
  @NotNull NonBlockingReadAction<T> expireWith(@NotNull Disposable parentDisposable);

  /**
   * The computed value is handed to the consumer on the event dispatch thread.
   */
  @NotNull NonBlockingReadAction<T> finishOnUiThread(@NotNull ModalityState modality, @NotNull Consumer<? super T> uiThreadAction);

  /**
   * Runs the action on the executor.
   */
  @NotNull CancellablePromise<T> submit(@NotNull Executor backgroundThreadExecutor);

  /**
   * Runs the action on this thread and returns its value.
   */
  T executeSynchronously();
}
