/*
 * Marks a hotspot as unchanged, newly appeared, or worsened against the reference.
 */
package stau.metro.hotspots;

/**
 * How a hotspot compares to the reference snapshot.
 */
public enum Change {
  NONE,
  NEW,
  WORSE
}
