/*
 * Stand-in for the lets-plot class org.jetbrains.letsPlot.core.spec.config.PlotConfig, for running
 * the plug-in without the IDE: tells whether a processed spec is a failure and gives its reason.
 */
package org.jetbrains.letsPlot.core.spec.config;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import standin.plot.PlotSpec;

/** Plot spec checks. */
public final class PlotConfig {
  public static final Companion Companion = new Companion();

  private PlotConfig() {
  }

  /** The checks on processed specs. */
  public static final class Companion {
    private Companion() {
    }

    /** Whether processing the spec failed. */
    public boolean isFailure(@NotNull Map<String, ?> processedSpec) {
      return PlotSpec.isFailure(processedSpec);
    }

    /** Why processing the spec failed. */
    public @NotNull String getErrorMessage(@NotNull Map<String, ?> processedSpec) {
      return PlotSpec.errorMessage(processedSpec);
    }
  }
}
