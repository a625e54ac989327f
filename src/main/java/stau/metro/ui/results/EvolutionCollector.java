/*
 * Builds the time series of one metric for the evolution chart. Each earlier run is loaded from
 * its snapshot file, the current run is used from memory, and every run becomes one point.
 */
package stau.metro.ui.results;

import com.intellij.openapi.progress.ProgressManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.run.MetricsResult;
import stau.metro.run.MetricsRun;
import stau.metro.run.RunHistory;
import stau.metro.run.SnapshotFile;
import stau.metro.run.TimeStamp;

/**
 * Collects the evolution series of one metric from the run history and the current
 * run. Reads snapshot files and honours progress cancellation.
 */
final class EvolutionCollector {

	private EvolutionCollector() {
	}

	/**
	 * The chart input built from the history entries of {@code current} (excluding its
	 * own entry) plus {@code current} itself, sorted by moment.
	 *
	 * @param element the measured object to follow, or {@code null} for totals and
	 *                  means only
	 */
	@NotNull
	static EvolutionData collect(@NotNull final RunHistory history, @NotNull final MetricsRun current,
								 @NotNull final Metric metric, @Nullable final String element) {
		final var points = new ArrayList<EvolutionData.Point>();
		for (final var entry : history.seriesOf(current)) {
			// Honour cancellation while reading snapshots.
			ProgressManager.checkCanceled();
			// The current run's own history entry is skipped because it is added below from
			// memory; reading it too would plot that run twice.
			if (RunHistory.isEntryOf(entry, current)) {
				continue;
			}
			// A snapshot whose run cannot be read yields null and is left out of the chart.
			final var historic = SnapshotFile.read(entry.file().toFile()).run();
			if (historic != null) {
				points.add(point(historic, entry.moment(), false, metric, element));
			}
		}
		// The current run contributes from its in-memory results.
		final var timestamp = current.getTimestamp();
		// A current run without a time stamp has no place on the time axis and is omitted.
		if (timestamp != null) {
			points.add(point(current, RunHistory.momentOf(timestamp), true, metric, element));
		}
		// The current run is appended last, so sorting is needed: history points at t1 and t3 plus
		// current at t2 end up as t1, t2, t3.
		points.sort(Comparator.comparing(EvolutionData.Point::moment));
		return new EvolutionData(metric, element, points);
	}

	/**
	 * Aggregates one run into a chart point for the metric and optional element.
	 */
	@NotNull
	static EvolutionData.Point point(@NotNull final MetricsRun run, @NotNull final Instant moment,
									 final boolean current, @NotNull final Metric metric,
									 @Nullable final String element) {
		final var results = run.getResults(metric.getLevel());
		final var timestamp = run.getTimestamp();
		// The label is empty when the run has no time stamp, and the element's value is looked up
		// only when an element is followed.
		return new EvolutionData.Point(moment,
			timestamp == null ? "" : timestamp.toDisplayString(), current,
			results.getTotalForMetric(metric), results.getAverageForMetric(metric),
			element == null ? null : results.getValueForMetric(metric, element));
	}

}
