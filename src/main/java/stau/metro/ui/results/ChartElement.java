/*
 * Holds one bar of a chart: the metric's value on the current and previous snapshots, the Severity
 * zone of each and an optional label. shownName() picks the label the chart draws and falls back
 * to the name when no label is set.
 */
package stau.metro.ui.results;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.thresholds.Severity;

/**
 * One element to be drawn in a chart: a metric value on the current snapshot, on the
 * previous one, and the zone that each carries.
 *
 * @param name         internal name of the element
 * @param current      the value on the current snapshot, may be {@code null}
 * @param previous     the value on the previous snapshot, may be {@code null}
 * @param currentZone  the zone of the current value
 * @param previousZone the zone of the previous value
 * @param display      a label for the bar; when {@code null}, the chart shows {@link #name}
 */
public record ChartElement(
    @NotNull String name,
    @Nullable Double current,
    @Nullable Double previous,
    @NotNull Severity currentZone,
    @NotNull Severity previousZone,
    @Nullable String display
) {
  /** Element without an explicit label: the chart shows {@link #name}. */
  public ChartElement(@NotNull String name, @Nullable Double current, @Nullable Double previous,
                      @NotNull Severity currentZone, @NotNull Severity previousZone) {
    // Passes a null display, so shownName() of an element built through this constructor always
    // returns name.
    this(name, current, previous, currentZone, previousZone, null);
  }

  /** The bar label: {@link #display} when set, the {@link #name} otherwise. */
  public @NotNull String shownName() {
    return display != null ? display : name;
  }
}
