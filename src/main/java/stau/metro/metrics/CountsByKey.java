/*
 * Keeps per-key int counters in two layers: commit-ready totals in counts and uncommitted
 * increments in pending. add and increment only touch pending, while get and keys read both
 * layers. commit folds pending into counts and rollback discards it, so every change since the
 * last commit can be undone.
 */
package stau.metro.metrics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Staged map of integer counters keyed by type {@code K}.
 *
 * @param <K> The type of the map keys.
 */
public final class CountsByKey<K> implements Staging.Part {

  private final Map<K, Integer> counts = new HashMap<>();
  private final Map<K, Integer> pending = new HashMap<>();

  CountsByKey() {
  }

  /**
   * Gets a set of all keys with a counter in this map (committed or not).
   *
   * @return The set of all keys.
   */
  @SuppressWarnings("FinalPrivateMethod")
  public final Set<K> keys() {

    // Builds a fresh union on each call, so callers may change the result freely; a key stays
    // listed even when its increments sum to zero.
    Set<K> keys = new HashSet<>(this.counts.keySet());
    keys.addAll(this.pending.keySet());
    return keys;
  }

  /**
   * Adds an amount to the {@link #get(Object) count} of the {@code key}.
   *
   * @param key       The key to add to.
   * @param increment The amount to add.
   */
  @SuppressWarnings("FinalPrivateMethod")
  public final void add(final @NotNull K key, final int increment) {

    // Increments for the same key accumulate in pending, so add(k, 2) then add(k, 3) stores 5;
    // sums are plain int arithmetic and wrap on overflow.
    this.pending.merge(key, increment, Integer::sum);
  }

  /**
   * Increments the {@link #get(Object) count} of the {@code key}.
   *
   * @param key The key to increment.
   */
  @SuppressWarnings("FinalPrivateMethod")
  public final void increment(final @NotNull K key) {

    this.add(key, 1);
  }

  /**
   * Gets the count of the {@code key} (committed or not).
   *
   * @param key The key to check.
   *
   * @return The count of the {@code key}.
   */
  @SuppressWarnings("FinalPrivateMethod")
  public final int get(final K key) {

    // A key absent from both maps counts as 0; with 2 committed and 3 pending this returns 5, and
    // after rollback it returns 2.
    return this.counts.getOrDefault(key, 0) + this.pending.getOrDefault(key, 0);
  }

  @Override
  @SuppressWarnings("FinalPrivateMethod")
  public final void commit() {

    if (!this.pending.isEmpty()) {
      this.pending.forEach((key, increment) -> this.counts.merge(key, increment, Integer::sum));
      this.pending.clear();
    }
  }

  @Override
  @SuppressWarnings("FinalPrivateMethod")
  public final void rollback() {

    this.pending.clear();
  }
}
