package stau.metro.core;

/** What computes a metric: a method measure, a class measure or a run accumulator. */
public sealed interface MetricComputation permits MethodMeasure, ClassMeasure, RunAccumulator {}
