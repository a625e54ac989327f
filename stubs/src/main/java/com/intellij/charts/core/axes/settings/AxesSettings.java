/*
 * Stand-in for the IntelliJ charts class com.intellij.charts.core.axes.settings.AxesSettings, for
 * running the plug-in without the IDE: the axes settings of a chart page; only the default (axes as
 * the plot spec gives them) exists here, so it holds nothing.
 */
package com.intellij.charts.core.axes.settings;

/** Axis settings of a chart page: the defaults. */
public final class AxesSettings {
  public AxesSettings() {
  }
}
