/*
 * Stand-in for the lets-plot class org.jetbrains.letsPlot.core.util.sizing.SizingPolicy, for
 * running the plug-in without the IDE: how large a plot is drawn in a container; only the fixed
 * policy (always the given width and height) exists here.
 */
package org.jetbrains.letsPlot.core.util.sizing;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.letsPlot.commons.geometry.DoubleVector;

/** The size a plot takes. */
public final class SizingPolicy {
  public static final Companion Companion = new Companion();

  private final double width;
  private final double height;

  private SizingPolicy(double width, double height) {
    this.width = width;
    this.height = height;
  }

  /** The plot size in a container of the given size: the fixed size, whatever the container. */
  public @NotNull DoubleVector resize(@NotNull DoubleVector containerSize) {
    return new DoubleVector(width, height);
  }

  /** The factory methods. */
  public static final class Companion {
    private Companion() {
    }

    /** A plot of exactly this size. */
    public @NotNull SizingPolicy fixed(double width, double height) {
      return new SizingPolicy(width, height);
    }
  }
}
