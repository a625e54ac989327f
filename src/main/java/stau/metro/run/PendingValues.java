/*
 * Buffers the values recorded by a metric pass as deferred calls and replays them on the target
 * sink only when post is called. MetricsRunner posts the buffer after a step commits and discards
 * it when an attempt is rolled back or its publishing fails, so the target sees only the values of
 * completed steps.
 */
package stau.metro.run;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.core.ResultSink;

/**
 * Buffers {@link ResultSink#record} calls of a metric pass until they are posted to the target
 * or discarded.
 */
final class PendingValues implements ResultSink {

  /** Buffers above the capacity are reallocated when discarded, not cleared. */
  private static final int KEPT_CAPACITY = 256;

  /** Where the posted values are delivered. */
  private final ResultSink target;

  /** Recorded values in their recording order, reused across computations. */
  private List<Consumer<ResultSink>> values;

  PendingValues(@NotNull ResultSink target) {
    this.values = new ArrayList<>();
    this.target = target;
  }

  @Override
  public void record(@NotNull Metric metric, @NotNull Object element, double value) {
    // Each record captures its arguments in a lambda that replays the same overload on whichever
    // sink is passed to it.
    values.add(sink -> sink.record(metric, element, value));
  }

  @Override
  public void record(@NotNull Metric metric, @NotNull Object element, double numerator,
                     double denominator) {
    values.add(sink -> sink.record(metric, element, numerator, denominator));
  }

  @Override
  public void record(@NotNull Metric metric, @NotNull String key, @NotNull PsiElement element,
                     double numerator, double denominator) {
    values.add(sink -> sink.record(metric, key, element, numerator, denominator));
  }

  /**
   * Delivers the values in the recording order and clears the buffer. If delivery fails,
   * the remaining values are dropped.
   */
  void post() {
    try {
      for (var value : values) {
        // The values are replayed in recording order. If the target throws, the values after the
        // failing one are never delivered.
        value.accept(target);
      }
    } finally {
      // The buffer is emptied even when delivery throws.
      discard();
    }
  }

  /**
   * Drops the values, reallocating an unusually large buffer instead of keeping it.
   */
  void discard() {
    // For example, 1000 buffered values get a fresh list so that the large backing array is
    // released, while 200 values are cleared and their capacity is reused.
    if (values.size() > KEPT_CAPACITY) {
      values = new ArrayList<>();
    } else {
      values.clear();
    }
  }
}
