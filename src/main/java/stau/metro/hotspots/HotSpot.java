/*
 * Groups all crossings of one element at one level with its change against the reference snapshot
 * and any acceptances by metric. The derived accessors read the crossing list: severity and
 * mostExceeded assume it is non-empty, while count and maxExcess also handle an empty list.
 * isAccepted looks up an acceptance by metric and asks Acceptances whether it covers the
 * crossing's value and limit.
 */
package stau.metro.hotspots;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.baseline.Acceptance;
import stau.metro.baseline.Acceptances;
import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.thresholds.Severity;

/**
 * One element of one level with everything that leaves it judged: its crossed
 * limits, the acceptances that qualify them, and how it changed against the
 * reference snapshot.
 *
 * @param acceptances acceptances keyed by metric; stored as an unmodifiable copy
 */
public record HotSpot(
  @NotNull MetricLevel level,
  @NotNull String element,
  @NotNull List<Crossing> crossings,
  @NotNull Change change,
  @NotNull Map<Metric, Acceptance> acceptances
) {

  /** A spot without acceptances. */
  public HotSpot(
    @NotNull final MetricLevel level,
    @NotNull final String element,
    @NotNull final List<Crossing> crossings,
    @NotNull final Change change) {
    // Delegates with an empty map, so acceptanceOf always returns null for such a spot.
    this(level, element, crossings, change, Map.of());
  }

  public HotSpot {
    // Later changes to the caller's map are not seen; Map.copyOf throws on null keys or values.
    acceptances = Map.copyOf(acceptances);
  }

  /** The severity of the first crossing. */
  public @NotNull Severity severity() {
    // Takes the first crossing as is, so it relies on the list's order, and an empty list throws
    // IndexOutOfBoundsException.
    return crossings.get(0).severity();
  }

  /** Number of crossed metrics. */
  public int count() {
    return crossings.size();
  }

  /** Largest {@linkplain Crossing#excess() excess} — the most outlying metric. */
  public double maxExcess() {
    // An empty crossing list yields 0.0 instead of failing.
    return crossings.stream().mapToDouble(Crossing::excess).max().orElse(0.0);
  }

  /**
   * The most outlying crossing; on a tie the earlier one.
   */
  public @NotNull Crossing mostExceeded() {
    Crossing worst = crossings.get(0);
    for (final Crossing crossing : crossings) {
      // Strict comparison keeps the earlier crossing when excesses are equal.
      if (crossing.excess() > worst.excess()) {
        worst = crossing;
      }
    }
    return worst;
  }

  /**
   * The acceptance recorded for the crossing's metric, if any.
   */
  public @Nullable Acceptance acceptanceOf(@NotNull final Crossing crossing) {
    return acceptances.get(crossing.metric());
  }

  /** Whether an acceptance covers this crossing's value and limit. */
  public boolean isAccepted(@NotNull final Crossing crossing) {
    final Acceptance acceptance = acceptanceOf(crossing);
    // Having an acceptance is not enough; it must also cover this crossing's value and limit.
    return acceptance != null && Acceptances.covers(acceptance, crossing.value(), crossing.limit());
  }

  /** Whether every crossing is covered by an acceptance. */
  public boolean isAccepted() {
    // allMatch is true for an empty crossing list.
    return crossings.stream().allMatch(this::isAccepted);
  }
}
