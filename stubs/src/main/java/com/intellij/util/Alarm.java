/*
 * Stand-in for the platform class com.intellij.util.Alarm, for running the plug-in without the IDE.
 * Runs requests after a delay on the Swing thread or a pooled thread; requests can be cancelled,
 * and all are cancelled (and new ones refused) once the parent Disposable is disposed.
 */
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;

/** Delayed requests. */
public class Alarm implements Disposable {
  private static final ScheduledExecutorService POOL = Executors.newScheduledThreadPool(1, runnable -> {
    Thread thread = new Thread(runnable, "Alarm pool");
    thread.setDaemon(true);
    return thread;
  });

  /** Where the requests run. */
  public enum ThreadToUse { SWING_THREAD, POOLED_THREAD }

  private final ThreadToUse threadToUse;
  private final List<Runnable> cancellers = new ArrayList<>();
  private boolean disposed;

  public Alarm(@NotNull ThreadToUse threadToUse, @NotNull Disposable parent) {
    this.threadToUse = threadToUse;
    Disposer.register(parent, this);
  }

  /** Runs {@code request} after {@code delayMillis} unless cancelled before. */
  public synchronized void addRequest(@NotNull Runnable request, int delayMillis) {
    if (disposed) {
      return;
    }
    if (threadToUse == ThreadToUse.SWING_THREAD) {
      Timer timer = new Timer(delayMillis, null);
      Runnable cancel = timer::stop;
      timer.addActionListener(e -> {
        synchronized (this) {
          cancellers.remove(cancel);
        }
        request.run();
      });
      timer.setRepeats(false);
      cancellers.add(cancel);
      if (SwingUtilities.isEventDispatchThread()) {
        timer.start();
      } else {
        SwingUtilities.invokeLater(() -> {
          synchronized (this) {
            if (cancellers.contains(cancel)) {
              timer.start();
            }
          }
        });
      }
    } else {
      Runnable[] cancel = new Runnable[1];
      ScheduledFuture<?> future = POOL.schedule(() -> {
        synchronized (this) {
          cancellers.remove(cancel[0]);
        }
        request.run();
      }, delayMillis, TimeUnit.MILLISECONDS);
      cancel[0] = () -> future.cancel(false);
      cancellers.add(cancel[0]);
    }
  }

  /** Cancels every request that has not run yet; returns how many there were. */
  public synchronized int cancelAllRequests() {
    int count = cancellers.size();
    cancellers.forEach(Runnable::run);
    cancellers.clear();
    return count;
  }

  @Override
  public synchronized void dispose() {
    disposed = true;
    cancelAllRequests();
  }
}
