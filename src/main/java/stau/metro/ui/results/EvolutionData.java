/*
 * Immutable chart input for one metric: a list of per-run points, each carrying a total, a mean
 * and an optional element value. series() reports which of these the points actually contain.
 */
package stau.metro.ui.results;

import java.time.Instant;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Aggregation;
import stau.metro.core.Metric;

/**
 * Chart input for the evolution view: the run history of one metric and optionally
 * one measured object, as total, mean, and the element's own value.
 *
 * @param metric  the followed metric
 * @param element the followed measured object, or {@code null}
 * @param points  the chart points
 */
public record EvolutionData(@NotNull Metric metric,
							@Nullable String element,
							@NotNull List<Point> points) {

	public EvolutionData {
		// List.copyOf makes the points immutable, so later changes to the caller's list do not
		// reach the chart.
		points = List.copyOf(points);
	}

	/**
	 * The series the points actually carry values for.
	 */
	@NotNull
	public List<Series> series() {
		// Series come in enum order, and a series is kept if any point has a non-null value for
		// it; with no element every value is null, so ELEMENT is dropped, leaving TOTAL and MEAN
		// where those are present.
		return Stream.of(Series.values())
			.filter(series -> points.stream().anyMatch(point -> point.of(series) != null))
			.toList();
	}

	/**
	 * Whether the metric aggregates as a ratio.
	 */
	public boolean isRatio() {
		return metric.getAggregation() == Aggregation.RATIO;
	}

	/**
	 * One point of the chart, for one run.
	 *
	 * @param moment  position on the time axis
	 * @param label   display time stamp of the run, empty if it has none
	 * @param current {@code true} for the current run
	 * @param total   the run's total for the metric
	 * @param mean    the run's average for the metric
	 * @param value   the element's value, {@code null} without element
	 */
	public record Point(@NotNull Instant moment,
						@NotNull String label,
						boolean current,
						@Nullable Double total,
						@Nullable Double mean,
						@Nullable Double value) {

		@Nullable
		public Double of(@NotNull final Series series) {
			return switch (series) {
				case TOTAL -> total;
				case MEAN -> mean;
				case ELEMENT -> value;
			};
		}

	}

	public enum Series {ELEMENT, TOTAL, MEAN}

}
