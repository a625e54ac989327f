/*
 * Stand-in for the lets-plot object org.jetbrains.letsPlot.core.util.PlotSvgExport, for running the
 * plug-in without the IDE: draws a raw plot spec as an SVG document of the size asked.
 */
package org.jetbrains.letsPlot.core.util;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.letsPlot.commons.geometry.DoubleVector;

import standin.plot.PlotCanvas;
import standin.plot.PlotSpec;

/** SVG export. */
public final class PlotSvgExport {
  public static final PlotSvgExport INSTANCE = new PlotSvgExport();

  private PlotSvgExport() {
  }

  /** The SVG text; an unusable spec throws IllegalStateException with the reason. */
  public @NotNull String buildSvgImageFromRawSpecs(@NotNull Map<String, Object> plotSpec, @NotNull DoubleVector plotSize,
                                                   @NotNull PlotExportCommon.SizeUnit unit) {
    try {
      return PlotCanvas.svg(PlotSpec.read(PlotSpec.process(plotSpec)), plotSize.getX(), plotSize.getY());
    }
    catch (IllegalArgumentException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
}
