/*
 * Turns one Input into one Output on a background thread. It optionally filters the current run
 * and its baseline against each other, then builds one sorted row set per metric level from both
 * the filtered and the unfiltered results. It then runs the hot-spot search on the unfiltered run
 * and groups the hot spots by its types. The static compute method is the only entry point, and a
 * cancelled build throws between steps instead of returning a partial Output.
 */
package stau.metro.ui.results;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.util.concurrency.ThreadingAssertions;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.baseline.Acceptances;
import stau.metro.core.MetricLevel;
import stau.metro.hotspots.HotSpotFinder;
import stau.metro.hotspots.HotSpotGroup;
import stau.metro.hotspots.HotSpotGroups;
import stau.metro.hotspots.HotSpotReport;
import stau.metro.hotspots.HotSpotTexts;
import stau.metro.profile.MetricsProfile;
import stau.metro.run.MetricsRun;

/**
 * Builds the data of one result view: given the current run, its baseline snapshot and the profile in force, it
 * computes each tab's sorted row set, filtered for the "only show warnings" toggle, and finds and groups the hot spots.
 * It creates no Swing components and must run off the EDT.
 */
final class ResultsComputation {

  private ResultsComputation() {
  }

  /**
   * The inputs of one build.
   *
   * @param run          the current run
   * @param snapshot     the baseline snapshot, or {@code null} when there is none yet, so no delta is shown
   * @param profile      the profile in force, providing the thresholds
   * @param onlyWarnings when set, only those rows are shown that violate a metric
   * @param sorts        each tab's sort mode
   * @param acceptances  the accepted findings
   * @param showAccepted when set, accepted findings are not filtered out
   */
  record Input(@NotNull MetricsRun run, @Nullable MetricsRun snapshot, @NotNull MetricsProfile profile,
               boolean onlyWarnings, @NotNull Map<MetricLevel, MetricTableModel.Sort> sorts,
               @NotNull Acceptances acceptances, boolean showAccepted) {
    /** Form with no accepted findings and no accepted-warning filtering. */
    Input(@NotNull MetricsRun run, @Nullable MetricsRun snapshot, @NotNull MetricsProfile profile,
          boolean onlyWarnings, @NotNull Map<MetricLevel, MetricTableModel.Sort> sorts) {
      // Delegates to the canonical constructor, with Acceptances.NONE and showAccepted false
      // standing for the omitted fields.
      this(run, snapshot, profile, onlyWarnings, sorts, Acceptances.NONE, false);
    }
  }

  /**
   * Everything one build produced that the view must apply.
   *
   * @param rows    one prepared row set per metric level
   * @param report  the hot-spot search
   * @param grouped the hot spots grouped for display
   * @param notices the notices about incomplete metrics
   */
  record Output(@NotNull Map<MetricLevel, MetricTableModel.Rows> rows, @NotNull HotSpotReport report,
                @NotNull List<HotSpotGroup> grouped, @NotNull List<String> notices) {
  }

  /**
   * Builds the result view for {@code input}. Cancellable between steps.
   *
   * @param input the run, snapshot, profile and per-tab sort modes
   * @return the prepared rows and hot spots
   */
  @NotNull
  static Output compute(@NotNull Input input) {
    // Throws when called on the event dispatch thread, which enforces that compute runs in the
    // background.
    ThreadingAssertions.assertBackgroundThread();
    MetricsRun run = input.run();
    MetricsRun snapshot = input.snapshot();

    // When accepted findings are to be shown, none are hidden by the warnings filter.
    Acceptances shownAcceptances = input.showAccepted() ? Acceptances.NONE : input.acceptances();

    // Filter first, then sort the visible rows. The snapshot is filtered as well.
    MetricsRun shownRun = input.onlyWarnings()
                        ? run.filterRowsWithoutWarnings(input.profile(), snapshot, shownAcceptances)
                        : run;
    // Checked between the two filter passes, so a cancel is noticed before the snapshot is
    // filtered as well; checkCanceled throws ProcessCanceledException.
    ProgressManager.checkCanceled();
    MetricsRun shownSnapshot = snapshot;
    // The sides are passed crosswise: the snapshot is filtered against the unfiltered run, not
    // against shownRun.
    if (snapshot != null && input.onlyWarnings()) {
      shownSnapshot = snapshot.filterRowsWithoutWarnings(input.profile(), run, shownAcceptances);
    }

    // Each tab's rows, with the snapshot baseline.
    Map<MetricLevel, MetricTableModel.Rows> rows = new EnumMap<>(MetricLevel.class);
    // Every MetricLevel constant gets an entry, so the Output holds a row set for each tab, kept
    // in enum declaration order by the EnumMap.
    for (MetricLevel level : MetricLevel.values()) {
      ProgressManager.checkCanceled();
      // A level with no entry in sorts falls back to WORST_FIRST; for example, an empty sorts map
      // sorts every tab worst first.
      rows.put(level, MetricTableModel.rows(
        shownRun.getResults(level),
        shownSnapshot == null ? null : shownSnapshot.getResults(level),
        run.getResults(level),
        snapshot == null ? null : snapshot.getResults(level),
        input.profile(), input.sorts().getOrDefault(level, MetricTableModel.Sort.WORST_FIRST)));
    }

    // The hot spots are found on the unfiltered run; the finder applies the acceptances itself.
    HotSpotReport report = HotSpotFinder.find(run, snapshot, input.profile(), input.acceptances(), input.showAccepted());
    // A last cancellation check after the search, before grouping and building the notices.
    ProgressManager.checkCanceled();
    // Grouping uses the types of the unfiltered run, and the notices compare run and snapshot, so
    // neither depends on the onlyWarnings toggle.
    return new Output(rows, report,
                      HotSpotGroups.group(report.hotSpots(), HotSpotGroups.typesOf(run)),
                      HotSpotTexts.incompleteMetrics(run, snapshot));
  }
}
