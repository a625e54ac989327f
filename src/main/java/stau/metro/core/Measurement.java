/*
 * Receives one measure's result, either a plain value or a numerator/denominator ratio.
 */
package stau.metro.core;

/** Records the value of a measurement for the current element. */
public interface Measurement {
  void value(double value);
  void ratio(double numerator, double denominator);
}
