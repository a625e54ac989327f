/*
 * Stand-in for the IntelliJ charts class com.intellij.charts.settings.SeriesSettingsPanel, for
 * running the plug-in without the IDE: only its Mode, which says whether a chart page lists the
 * data columns beside the series settings.
 */
package com.intellij.charts.settings;

/** The series settings of a chart page. */
public final class SeriesSettingsPanel {
  private SeriesSettingsPanel() {
  }

  /** Whether the page shows a list of the data columns. */
  public enum Mode {
    WITHOUT_COLUMNS_LIST
  }
}
