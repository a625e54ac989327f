/*
 * Carries either a failure, with the unsupported format when that is the cause and empty
 * collections, or a read run with the identifiers and counts of what was lost; the factories
 * failed and read build the two kinds. The canonical constructor copies both collections, so a
 * reading does not change when the caller's list or map does.
 */
package stau.metro.run;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The result of reading a snapshot.
 *
 * <p>What could not be read is reported here instead of being silently left out.
 *
 * @param run the snapshot if it could be read, even partially
 * @param failure why the snapshot could not be read, {@code null} if it could
 * @param format the unsupported format, if that is why the snapshot could not be read
 * @param unknownMetrics the identifiers of the metrics this plugin does not know
 * @param unidentifiedMetrics how many metrics had no identifier
 * @param discardedValues per metric, how many of its values were malformed and left out
 */
public record SnapshotReading(
    @Nullable MetricsRun run,
    @Nullable Failure failure,
    @Nullable String format,
    @NotNull List<String> unknownMetrics,
    int unidentifiedMetrics,
    @NotNull Map<String, Integer> discardedValues) {

  /**
   * List.copyOf rejects null elements, and the map is re-sorted by identifier in a TreeMap before
   * being wrapped, so iteration order is stable.
   */
  public SnapshotReading {
    unknownMetrics = List.copyOf(unknownMetrics);
    discardedValues = Collections.unmodifiableMap(new TreeMap<>(discardedValues));
  }

  static @NotNull SnapshotReading failed(@NotNull Failure failure, @Nullable String format) {
    return new SnapshotReading(null, failure, format, List.of(), 0, Map.of());
  }

  static @NotNull SnapshotReading read(@NotNull MetricsRun run,
      @NotNull Collection<String> unknownMetrics, int unidentifiedMetrics,
      @NotNull Map<String, Integer> discardedValues) {
    // The TreeSet sorts the identifiers and removes duplicates before the copy, so any collection
    // from the caller gives the same ordered list.
    return new SnapshotReading(run, null, null,
        List.copyOf(new TreeSet<>(unknownMetrics)), unidentifiedMetrics, discardedValues);
  }

  /** Could the run be read at all? */
  public boolean isRead() {
    return run != null;
  }

  /** Was the run read with nothing unknown, unidentified or left out? */
  public boolean isComplete() {
    // A failed reading is never complete; a read one is complete only when all three reports are
    // empty.
    return run != null && unknownMetrics.isEmpty() && unidentifiedMetrics == 0
        && discardedValues.isEmpty();
  }

  /** How many values were left out in all. */
  public int discardedValueCount() {
    // Sums the per-metric counts, e.g. 2 and 1 give 3, and gives zero when nothing was dropped.
    return discardedValues.values().stream().mapToInt(Integer::intValue).sum();
  }

  /** Why the snapshot could not be read at all. */
  public enum Failure {
    /** The snapshot could not be read. */
    UNREADABLE,
    /** The snapshot is in a format which this plugin does not support. */
    UNSUPPORTED_FORMAT
  }
}
