/*
 * The stand-in's non-blocking read action (NonBlockingReadAction) and its promise, for running the
 * plug-in without the IDE. The action runs its task in a read action, on the calling thread or on
 * the given executor, gives up once one of its expiry conditions holds, and hands the value to a
 * consumer on the event dispatch thread when asked to.
 */
package standin;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.NonBlockingReadAction;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.ThrowableComputable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.CancellablePromise;

/**
 * A read action configured step by step; each step returns a new action.
 *
 * @param <T> the computed value's type
 */
public final class NonBlockingRead<T> implements NonBlockingReadAction<T> {
  private final Callable<? extends T> task;
  private final List<BooleanSupplier> expiry;
  private final @Nullable ModalityState modality;
  private final @Nullable Consumer<? super T> uiAction;

  public NonBlockingRead(@NotNull Callable<? extends T> task) {
    this(task, List.of(), null, null);
  }

  private NonBlockingRead(Callable<? extends T> task, List<BooleanSupplier> expiry,
      @Nullable ModalityState modality, @Nullable Consumer<? super T> uiAction) {
    this.task = task;
    this.expiry = expiry;
    this.modality = modality;
    this.uiAction = uiAction;
  }

  @Override
  public @NotNull NonBlockingReadAction<T> expireWhen(@NotNull BooleanSupplier expireCondition) {
    List<BooleanSupplier> conditions = new ArrayList<>(expiry);
    conditions.add(expireCondition);
    return new NonBlockingRead<>(task, List.copyOf(conditions), modality, uiAction);
  }

  @Override
  public @NotNull NonBlockingReadAction<T> expireWith(@NotNull Disposable parentDisposable) {
    // A child registered under the parent flags the disposal; a parent already disposed refuses it.
    AtomicBoolean disposed = new AtomicBoolean();
    if (!Disposer.tryRegister(parentDisposable, () -> disposed.set(true))) {
      disposed.set(true);
    }
    return expireWhen(disposed::get);
  }

  @Override
  public @NotNull NonBlockingReadAction<T> finishOnUiThread(@NotNull ModalityState modality,
      @NotNull Consumer<? super T> uiThreadAction) {
    return new NonBlockingRead<>(task, expiry, modality, uiThreadAction);
  }

  @Override
  public @NotNull CancellablePromise<T> submit(@NotNull Executor backgroundThreadExecutor) {
    Promise<T> promise = new Promise<>();
    backgroundThreadExecutor.execute(() -> {
      if (promise.isDone()) {
        return;
      }
      try {
        T value = compute();
        if (uiAction == null) {
          promise.complete(value);
          return;
        }
        ApplicationManager.getApplication().invokeLater(() -> {
          if (promise.isDone() || isExpired()) {
            promise.cancel();
            return;
          }
          try {
            uiAction.accept(value);
            promise.complete(value);
          }
          catch (Throwable error) {
            promise.completeExceptionally(error);
          }
        }, modality == null ? ModalityState.defaultModalityState() : modality);
      }
      catch (ProcessCanceledException cancelled) {
        promise.cancel();
      }
      catch (Throwable error) {
        promise.completeExceptionally(error);
      }
    });
    return promise;
  }

  @Override
  public T executeSynchronously() {
    return compute();
  }

  /**
   * Runs the task in a read action; an expired action throws ProcessCanceledException.
   */
  private T compute() {
    if (isExpired()) {
      throw new ProcessCanceledException();
    }
    T value = ApplicationManager.getApplication().runReadAction((ThrowableComputable<T, RuntimeException>) () -> {
      try {
        return task.call();
      }
      catch (RuntimeException | Error e) {
        throw e;
      }
      catch (Exception e) {
        throw new CompletionException(e);
      }
    });
    if (isExpired()) {
      throw new ProcessCanceledException();
    }
    return value;
  }

  private boolean isExpired() {
    for (BooleanSupplier condition : expiry) {
      if (condition.getAsBoolean()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The promise of a submitted action.
   *
   * @param <T> the value's type
   */
  static final class Promise<T> extends CompletableFuture<T> implements CancellablePromise<T> {

    @Override
    public void cancel() {
      cancel(false);
    }

    @Override
    public @NotNull CancellablePromise<T> onError(@NotNull Consumer<? super Throwable> errorConsumer) {
      whenComplete((value, error) -> {
        if (error != null) {
          errorConsumer.accept(error instanceof CompletionException && error.getCause() != null ? error.getCause() : error);
        }
      });
      return this;
    }
  }
}
