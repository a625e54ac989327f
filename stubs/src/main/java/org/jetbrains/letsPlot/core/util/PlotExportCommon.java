/*
 * Stand-in for the lets-plot object org.jetbrains.letsPlot.core.util.PlotExportCommon, for running
 * the plug-in without the IDE: the unit in which export sizes are given (pixels only here).
 */
package org.jetbrains.letsPlot.core.util;

/** Shared export definitions. */
public final class PlotExportCommon {
  private PlotExportCommon() {
  }

  /** The unit of an export size. */
  public enum SizeUnit {
    PX
  }
}
