/*
 * Tracks a running maximum per key in two layers, pending offers and committed maxima. Offers
 * since the last commit can be discarded by rollback or folded in by commit.
 */
package stau.metro.metrics;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Staged map of integer maxima keyed by type {@code K}.
 *
 * @param <K> The type of the map keys.
 */
public final class MaximaByKey<K> implements Staging.Part {

  private final Map<K, Integer> maxima = new HashMap<>();
  private final Map<K, Integer> pending = new HashMap<>();

  MaximaByKey() {
  }

  /**
   * Offers a maximum candidate {@code value} for the {@code key}.
   *
   * @param key   The key to offer a maximum for.
   * @param value The maximum candidate value.
   */
  @SuppressWarnings("FinalPrivateMethod")
  public final void offer(final @NotNull K key, final int value) {

    // Only the largest offer per key survives in pending; offering 3 after 7 leaves 7.
    this.pending.merge(key, value, Math::max);
  }

  /**
   * Gets the current maximum of the {@code key} (committed or not).
   *
   * @param key The key to check.
   *
   * @return The maximum of the {@code key}.
   */
  @SuppressWarnings("FinalPrivateMethod")
  public final int get(final K key) {

    // Keys never offered read as 0, and because 0 is also the floor here, get never returns a
    // negative value even when every offer was negative.
    return Math.max(this.maxima.getOrDefault(key, 0), this.pending.getOrDefault(key, 0));
  }

  @Override
  @SuppressWarnings("FinalPrivateMethod")
  public final void commit() {

    if (!this.pending.isEmpty()) {
      this.pending.forEach((key, value) -> this.maxima.merge(key, value, Math::max));
      this.pending.clear();
    }
  }

  @Override
  @SuppressWarnings("FinalPrivateMethod")
  public final void rollback() {

    this.pending.clear();
  }
}
