/*
 * Builds metrics fluently. define() starts with no inputs, no saturation and no recursion, and
 * each modifier returns a new copy with one property changed, so earlier instances stay unchanged.
 * Modifiers check the level and aggregation and throw IllegalStateException on a mismatch. The
 * display name and abbreviation are looked up in a resource bundle by id, and equality and hashing
 * use the id alone.
 */
package stau.metro.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetricNamesBundle;

/** An immutable metric built from an id, level, aggregation and computation factory. */
public final class MetricDefinition implements Metric {

  private final String id;
  private final MetricLevel level;
  private final Aggregation aggregation;
  private final boolean recursive;
  /**
   * Receives the metric itself, so a computation can refer back to its own definition; it is
   * called again on every createComputation.
   */
  private final Function<? super Metric, ? extends MetricComputation> computationFactory;
  /**
   * Stored through List.copyOf, so the list is unmodifiable and holds no nulls.
   */
  private final List<RunInput<?>> inputs;
  private final @Nullable Double saturation;

  private MetricDefinition(
      String id,
      MetricLevel level,
      Aggregation aggregation,
      boolean recursive,
      Function<? super Metric, ? extends MetricComputation> computationFactory,
      List<RunInput<?>> inputs,
      @Nullable Double saturation) {
    this.id = Objects.requireNonNull(id);
    this.level = Objects.requireNonNull(level);
    this.aggregation = Objects.requireNonNull(aggregation);
    this.recursive = recursive;
    this.computationFactory = Objects.requireNonNull(computationFactory);
    this.inputs = List.copyOf(inputs);
    this.saturation = saturation;
  }

  public static MetricDefinition define(
      @NonNls @NotNull String id,
      @NotNull MetricLevel level,
      @NotNull Aggregation aggregation,
      @NotNull Function<? super Metric, ? extends MetricComputation> computationFactory) {
    return new MetricDefinition(id, level, aggregation, false, computationFactory, List.of(), null);
  }

  /**
   * Appends only the inputs not already present (by equals) and keeps the existing order; for
   * example, inputs [A] plus requiring(B, A) gives [A, B].
   */
  public MetricDefinition requiring(@NotNull RunInput<?>... moreInputs) {
    List<RunInput<?>> all = new ArrayList<>(inputs);
    for (RunInput<?> input : moreInputs) {
      if (!all.contains(input)) {
        all.add(input);
      }
    }
    return new MetricDefinition(id, level, aggregation, recursive, computationFactory, all, saturation);
  }

  /** Marks the metric as recursive. Only package-level sums and ratios can be recursive. */
  public MetricDefinition recursive() {
    // For example, a PACKAGE SUM passes, while a CLASS SUM or a PACKAGE AVERAGE throws.
    if (level != MetricLevel.PACKAGE
        || (aggregation != Aggregation.SUM && aggregation != Aggregation.RATIO)) {
      throw new IllegalStateException(id + " cannot be recursive: only package sums and ratios can");
    }
    return new MetricDefinition(id, level, aggregation, true, computationFactory, inputs, saturation);
  }

  /** Gives a metric without aggregation its saturation threshold. */
  public MetricDefinition saturatingAt(double value) {
    if (aggregation != Aggregation.NONE) {
      throw new IllegalStateException(
          id + " cannot saturate: only metrics without aggregation can");
    }
    return new MetricDefinition(id, level, aggregation, recursive, computationFactory, inputs, value);
  }

  @Override
  public @NonNls @NotNull String getId() {
    return id;
  }

  @Override
  public @NotNull String getDisplayName() {
    // The bundle key is the id followed by ".name"; for id "x" the key is "x.name".
    return MetricNamesBundle.message(id + ".name");
  }

  @Override
  public @NotNull String getAbbreviation() {
    return MetricNamesBundle.message(id + ".abbreviation");
  }

  @Override
  public @NotNull MetricLevel getLevel() {
    return level;
  }

  @Override
  public @NotNull Aggregation getAggregation() {
    return aggregation;
  }

  @Override
  public boolean isRecursive() {
    return recursive;
  }

  @Override
  public @NotNull MetricComputation createComputation() {
    // Calls the factory with this definition as its argument on every call.
    return computationFactory.apply(this);
  }

  @Override
  public @NotNull List<RunInput<?>> getInputs() {
    return inputs;
  }

  @Override
  public @Nullable Double getSaturation() {
    return saturation;
  }

  @Override
  public boolean equals(Object o) {
    // Two definitions with the same id are equal even if their level, aggregation or computation
    // differ, and no other Metric implementation is ever equal to one.
    return this == o || o instanceof MetricDefinition other && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
