/*
 * Stand-in for the IntelliJ charts class com.intellij.charts.core.ChartPage, for running the plug-in
 * without the IDE: makes the plot panels of a chart and disposes them when the page is disposed.
 * The settings (default axes, no series settings, no column list) change nothing: the plot spec
 * decides what is drawn.
 */
package com.intellij.charts.core;

import com.intellij.charts.core.settings.ChartSettings;
import com.intellij.charts.settings.SeriesSettingsPanel;
import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** A chart page: the plots made on it. */
public final class ChartPage implements Disposable {
  private final List<ChartPlotPanel> plots = new ArrayList<>();

  public ChartPage(@NotNull ChartSettings settings, @NotNull SeriesSettingsPanel.Mode mode) {
  }

  /** A plot component for a processed lets-plot spec; a spec that cannot be drawn throws IllegalArgumentException. */
  public @NotNull ChartPlotPanel createPlot(@NotNull Map<String, Object> processedSpec) {
    ChartPlotPanel plot = new ChartPlotPanel(processedSpec);
    plots.add(plot);
    return plot;
  }

  @Override
  public void dispose() {
    plots.forEach(ChartPlotPanel::dispose);
    plots.clear();
  }
}
