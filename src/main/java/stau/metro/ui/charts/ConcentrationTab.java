/*
 * Builds a ranking table of elements with zone, value, share and cumulative share, above a summary
 * of how many elements elementsFor reports for the 0.5 and 0.8 levels against the count of valued
 * elements. The Concentration result is computed once in the constructor and read by both build
 * and summary. The table receives the navigator along with each row's raw name.
 */
package stau.metro.ui.charts;

import com.intellij.openapi.Disposable;
import com.intellij.ui.ScrollPaneFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetroBundle;
import stau.metro.i18n.NumberTexts;
import stau.metro.ui.results.ChartData;

/**
 * «Вклад и концентрация»: таблица элементов с зоной, значением, долей и кумулятивной долей.
 * Цифры — из {@link Concentration}.
 */
final class ConcentrationTab implements ChartTab {
  private final ChartData data;
  /** Переход к элементу таблицы по его имени. */
  private final Predicate<String> navigator;
  private final Concentration concentration;

  ConcentrationTab(@NotNull ChartData data, @NotNull Predicate<String> navigator) {
    this.data = data;
    this.navigator = navigator;
    // Computed once here, so build and summary always work from the same figures.
    concentration = Concentration.of(data.elements());
  }

  @Override
  public @NotNull ChartKind kind() {
    return ChartKind.CONCENTRATION;
  }

  @Override
  public @NotNull JComponent build(@NotNull Disposable parent) {
    // With no rows, a message replaces the table. A valued count of zero means no element has a
    // value. Otherwise some elements have values but no rows were produced, and the all-zero
    // message reports how many.
    if (concentration.rows().isEmpty()) {
      return ChartTab.message(concentration.valuedCount() == 0
        ? MetroBundle.message("charts.empty")
        : MetroBundle.message("charts.concentration.all.zero",
                              NumberTexts.formatCount(concentration.valuedCount())));
    }
    List<RankingRow> rows = new ArrayList<>(concentration.rows().size());
    Map<String, String> shown = data.shownNames();
    for (Concentration.Row row : concentration.rows()) {
      // The raw name stays the row key, and the label comes from shownNames, falling back to the
      // raw name. The value is formatted with false, while share and cumulative are formatted with
      // true, the flag summary also uses for its ratios.
      rows.add(new RankingRow(row.name(), shown.getOrDefault(row.name(), row.name()), row.value(), row.zone(),
        List.of(NumberTexts.format(row.value(), false), NumberTexts.format(row.share(), true),
                NumberTexts.format(row.cumulative(), true))));
    }
    RankingTable table = new RankingTable(
      ChartTexts.elements(data.metric().getLevel()),
      List.of(MetroBundle.message("charts.column.value"),
              MetroBundle.message("charts.column.share"),
              MetroBundle.message("charts.column.cumulative")),
      rows,
      navigator);
    return ChartTab.withSummary(summary(), ScrollPaneFactory.createScrollPane(table));
  }

  @NotNull List<String> summary() {
    int total = concentration.valuedCount();
    // The zero check keeps the for50/total and for80/total ratios below finite.
    if (concentration.rows().isEmpty() || total == 0) return List.of();
    int for50 = concentration.elementsFor(0.5);
    int for80 = concentration.elementsFor(0.8);
    List<String> lines = new ArrayList<>(2);
    // Example: for50 = 3, for80 = 7 and total = 20 give ratios 0.15 and 0.35. The raw for50 and
    // for80 integers are passed again as the last two arguments.
    lines.add(MetroBundle.message("charts.concentration.summary",
      NumberTexts.formatCount(for50), NumberTexts.formatCount(total), NumberTexts.format((double)for50 / total, true),
      NumberTexts.formatCount(for80), NumberTexts.format((double)for80 / total, true),
      for50, for80));
    if (concentration.zeroCount() > 0) {
      lines.add(MetroBundle.message("charts.concentration.zeros", NumberTexts.formatCount(concentration.zeroCount())));
    }
    return lines;
  }
}
