package stau.metro.metrics.aggregate;

/**
 * How the rows of a metric value are formed.
 */
public enum Rows {
  /** One row per Java file. */
  PER_JAVA_FILE,
  /** One row per element a metric counted occurrences at. */
  PER_COUNTED_ELEMENT,
}
