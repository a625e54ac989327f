/*
 * Stand-in for the IntelliJ charts class com.intellij.charts.core.settings.ChartSettings, for
 * running the plug-in without the IDE: the axes and series settings a chart page is made with.
 */
package com.intellij.charts.core.settings;

import com.intellij.charts.core.axes.settings.AxesSettings;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The settings of one chart page; the page applies none (the plot spec decides axes and series). */
public final class ChartSettings {
  public ChartSettings(@NotNull AxesSettings axes, @NotNull List<?> series) {
  }
}
