/*
 * Stand-in (shadow) for the platform interface org.jetbrains.concurrency.CancellablePromise, for
 * running the plug-in without the IDE. kotlin-compiler's version only extends Future; this one adds
 * cancel() and onError, which the stand-in's read actions implement.
 */
package org.jetbrains.concurrency;

import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * The pending result of an asynchronous computation that can be cancelled.
 *
 * @param <T> the result type
 */
public interface CancellablePromise<T> extends Future<T> {

  /**
   * Cancels the computation.
   */
  void cancel();

  /**
   * Calls the consumer when the computation fails (a cancellation counts as a failure).
   */
  @NotNull CancellablePromise<T> onError(@NotNull Consumer<? super Throwable> errorConsumer);
}
