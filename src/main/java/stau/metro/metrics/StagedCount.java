/*
 * Holds a long total split into committed and pending parts, so additions since the last commit
 * can be undone by rollback or kept by commit.
 */
package stau.metro.metrics;

/**
 * Staged {@code long} counter.
 */
public final class StagedCount implements Staging.Part {

  private long committed = 0L;
  private long pending = 0L;

  StagedCount() {
  }

  /**
   * Adds an amount to the {@link #get() count}.
   *
   * @param amount The amount to add.
   */
  public void add(final long amount) {
    this.pending += amount;
  }

  /**
   * Increments the {@link #get() count}.
   */
  public void increment() {
    this.pending++;
  }

  /**
   * Gets the total count (committed or not).
   *
   * @return The total count.
   */
  public long get() {

    return this.committed + this.pending;
  }

  @Override
  public void commit() {

    // get is unchanged by commit: 4 committed plus 3 pending becomes 7 committed and 0 pending.
    this.committed += this.pending;
    this.pending = 0;
  }

  @Override
  public void rollback() {

    this.pending = 0;
  }
}
