/*
 * Keeps a duplicate-free, insertion-ordered collection whose recent additions can be dropped by
 * rollback or made permanent by commit. Both layers are LinkedHashSets that add keeps disjoint,
 * and size, iterator and commit rely on that.
 */
package stau.metro.metrics;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Staged {@link Set}.
 *
 * @param <T> The Set element type.
 */
public final class StagedSet<T> implements Staging.Part, Iterable<T> {

  private final Set<T> committed = new LinkedHashSet<>();
  private final Set<T> pending = new LinkedHashSet<>();

  StagedSet() {
  }

  /**
   * Adds an element if it is not already part of this set (committed or not).
   *
   * <p>The return value is {@code true} if the added value is not already part of this set.
   *
   * @param element The element to add to this set.
   *
   * @return {@code true} if {@code element} is not already part of this set, {@code false} otherwise.
   */
  @SuppressWarnings("FinalPrivateMethod")
  public final boolean add(final @NotNull T element) {
    // Checks committed first, so an element never lands in both layers; it returns false for an
    // element already present in either layer.
    return !this.committed.contains(element) && this.pending.add(element);
  }

  /**
   * Checks if the {@code element} is already part of this set (committed or not).
   *
   * @param element The element to check.
   *
   * @return {@code true} if the {@code element} is already part of this set, {@code false} otherwise.
   */
  @SuppressWarnings("FinalPrivateMethod")
  public final boolean contains(final @NotNull T element) {

    return this.committed.contains(element) || this.pending.contains(element);
  }

  /**
   * Gets the current size of this set (committed or not).
   *
   * @return The size of this set.
   */
  @SuppressWarnings("FinalPrivateMethod")
  public final int size() {
    // The sum is exact only because the layers are disjoint, so commit leaves the size unchanged.
    return this.committed.size() + this.pending.size();
  }

  @Override
  public @NotNull Iterator<T> iterator() {
    // Committed elements come first, then pending ones, each in insertion order.
    return Stream.concat(this.committed.stream(), this.pending.stream()).iterator();
  }

  @Override
  @SuppressWarnings("FinalPrivateMethod")
  public final void commit() {

    // Appending keeps the committed insertion order, since every pending element is new to
    // committed.
    this.committed.addAll(this.pending);
    this.pending.clear();
  }

  @Override
  @SuppressWarnings("FinalPrivateMethod")
  public final void rollback() {

    this.pending.clear();
  }
}
