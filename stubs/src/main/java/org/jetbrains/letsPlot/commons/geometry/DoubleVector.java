/*
 * Stand-in for the lets-plot class org.jetbrains.letsPlot.commons.geometry.DoubleVector, for
 * running the plug-in without the IDE: a pair of doubles, here the width and height of a plot.
 */
package org.jetbrains.letsPlot.commons.geometry;

/** An immutable 2-D vector. */
public final class DoubleVector {
  private final double x;
  private final double y;

  public DoubleVector(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }
}
