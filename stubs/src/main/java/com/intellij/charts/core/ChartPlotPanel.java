/*
 * Stand-in for the IntelliJ charts class com.intellij.charts.core.ChartPlotPanel, for running the
 * plug-in without the IDE: the plot of a chart page, drawn from a processed lets-plot spec with the
 * layers' tooltips on hover.
 */
package com.intellij.charts.core;

import com.intellij.openapi.diagnostic.Logger;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import standin.plot.PlotView;

/** The plot component of a ChartPage. */
public final class ChartPlotPanel extends PlotView {
  ChartPlotPanel(@NotNull Map<String, Object> processedSpec) {
    super(processedSpec, messages -> messages.forEach(message -> Logger.getInstance(ChartPlotPanel.class).info(message)));
  }
}
