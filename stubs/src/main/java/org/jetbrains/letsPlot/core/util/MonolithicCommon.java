/*
 * Stand-in for the lets-plot object org.jetbrains.letsPlot.core.util.MonolithicCommon, for running
 * the plug-in without the IDE: processes a raw plot spec (checked, plot data handed to the layers)
 * and builds it at a size, which reports the reason as an Error result when the plot cannot be made.
 */
package org.jetbrains.letsPlot.core.util;

import java.awt.font.FontRenderContext;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.letsPlot.commons.geometry.DoubleVector;
import org.jetbrains.letsPlot.core.util.sizing.SizingPolicy;

import standin.plot.PlotPainter;
import standin.plot.PlotSpec;

/** Plot spec processing and building. */
public final class MonolithicCommon {
  public static final MonolithicCommon INSTANCE = new MonolithicCommon();

  private MonolithicCommon() {
  }

  /** The processed spec, or a failure map (see PlotConfig) telling why the raw spec is unusable. */
  public @NotNull Map<String, Object> processRawSpecs(@NotNull Map<String, Object> plotSpec, boolean frontendOnly) {
    return PlotSpec.process(plotSpec);
  }

  /** Builds the plot (scales, layout) at the size the policy gives for the container size. */
  public @NotNull PlotsBuildResult buildPlotsFromProcessedSpecs(@NotNull Map<String, Object> plotSpec,
                                                                @NotNull DoubleVector plotSize,
                                                                @NotNull SizingPolicy plotSizingPolicy) {
    try {
      DoubleVector size = plotSizingPolicy.resize(plotSize);
      new PlotPainter(PlotSpec.read(plotSpec)).layout(size.getX(), size.getY(), new FontRenderContext(null, true, true));
      return new PlotsBuildResult.Success();
    }
    catch (IllegalArgumentException | ClassCastException e) {
      return new PlotsBuildResult.Error(String.valueOf(e.getMessage()));
    }
  }

  /** The outcome of a build. */
  public abstract static sealed class PlotsBuildResult permits PlotsBuildResult.Success, PlotsBuildResult.Error {
    /** The plot was built. */
    public static final class Success extends PlotsBuildResult {
    }

    /** The plot could not be built, for the reason given. */
    public static final class Error extends PlotsBuildResult {
      private final String error;

      public Error(@NotNull String error) {
        this.error = error;
      }

      public @NotNull String getError() {
        return error;
      }
    }
  }
}
