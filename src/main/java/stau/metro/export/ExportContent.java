/*
 * What an export holds: everything (the level tables and the hot-spot summary), the rows shown in
 * the results view (the tables only, filtered like the view when it shows only rows with
 * warnings), or the hot-spot summary alone. Each exporter reads hasTables and the constant itself
 * to decide which parts to write; runToExport picks the run whose tables are written.
 */
package stau.metro.export;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.profile.MetricsProfile;
import stau.metro.run.MetricsRun;

/**
 * The part of a run an export writes.
 */
public enum ExportContent {
  /** The level tables with every row, and the summary. */
  ALL("all"),
  /** The level tables with the rows the results view shows, without the summary. */
  SHOWN_ROWS("shown-rows"),
  /** The hot-spot summary only. */
  SUMMARY("summary");

  private final @NonNls String exportName;

  ExportContent(@NonNls String exportName) {
    this.exportName = exportName;
  }

  /** The name written into exports that record their content. */
  public @NonNls @NotNull String exportName() {
    return exportName;
  }

  /** Whether the export holds the level tables. */
  public boolean hasTables() {
    return this != SUMMARY;
  }

  /**
   * The run to export: for the shown rows, the run filtered as the view filters it when it shows
   * only rows with warnings, compared against the snapshot; otherwise the run itself.
   */
  public @NotNull MetricsRun runToExport(@NotNull MetricsRun run, @NotNull MetricsProfile profile,
                                        @Nullable MetricsRun snapshot, boolean onlyWarnings) {
    return this == SHOWN_ROWS && onlyWarnings ? run.filterRowsWithoutWarnings(profile, snapshot) : run;
  }
}
