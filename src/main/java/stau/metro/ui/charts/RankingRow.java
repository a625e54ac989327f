/*
 * Immutable ranking entry; the shorter constructor shows the name itself as the display text.
 */
package stau.metro.ui.charts;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.thresholds.Severity;

public record RankingRow(@NotNull String name, @NotNull String display, double bar, @NotNull Severity zone, @NotNull List<String> texts) {

  public RankingRow(@NotNull String name, double bar, @NotNull Severity zone, @NotNull List<String> texts) {
    this(name, name, bar, zone, texts);
  }
}
