package stau.metro.core;

/** How a metric's per-element values are combined. */
public enum Aggregation {
  /** Per-element values are summed. */
  SUM,
  /** Per-element values are averaged. */
  AVERAGE,
  /** Per-element values are combined as numerator/denominator. */
  RATIO,
  /** No aggregation. */
  NONE
}
