/*
 * Builds a plot specification for a grouped bar chart that compares, for each zone, the element
 * count in the snapshot with the count in the current period. build walks the zone order fixed by
 * ZoneCounts and, within each zone, both periods, filling parallel data columns so that entry i of
 * every column describes the same bar. The largest count sets the top of the count scale and the
 * lift of the labels. A bar layer and a text layer share the same dodge, so each label sits on its
 * bar. Period is shown through the alpha scale and zone through the fill scale, and both have
 * fixed limits, so order and colours never depend on the data.
 */
package stau.metro.ui.charts;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetroBundle;
import stau.metro.i18n.NumberTexts;
import stau.metro.thresholds.Severity;
import stau.metro.ui.results.ChartData;

/**
 * Сборка спецификации диаграммы смены зоны.
 * Два столбца (снимок и текущий период) на каждую зону, рядом.
 *
 * <p>Период различается размещением рядом и прозрачностью: снимок
 * рисуется полупрозрачным, текущий период — насыщенным. Каждый столбец
 * подписан числом, а подсказка называет зону, период и число.
 *
 * @see ChangeSummary
 */
final class ZoneChangeSpec {

  private ZoneChangeSpec() {
  }

  /** Ключи периода в данных спецификации. */
  private static final String SNAPSHOT = "SNAPSHOT";
  /**
   * These keys appear both in the period data column and in the alpha scale limits, so the two
   * must match exactly.
   */
  private static final String NOW = "NOW";

  /** Прозрачность столбцов снимка; текущий период рисуется непрозрачным. */
  private static final double SNAPSHOT_ALPHA = 0.4;

  /**
   * Pairs a period key with its localized text and the counts read for it.
   */
  private record Period(String key, String text, ZoneCounts counts) {
  }

  /** Столбцы периодов одной зоны — рядом. */
  private static Map<String, Object> dodge() {
    // Each layer gets its own but equal dodge map, so text lands on the matching bar; a width of
    // 0.9 leaves a gap between zones.
    return SpecSupport.map("name", "dodge", "width", 0.9);
  }

  /**
   * Спецификация диаграммы смены зоны.
   *
   * @param data    данные диаграммы
   * @param summary подсчёты по зонам для снимка и текущего периода
   * @return спецификация диаграммы
   */
  @NotNull
  static Map<String, Object> build(@NotNull ChartData data, @NotNull ChangeSummary summary) {
    String before = MetroBundle.message("charts.series.snapshot");
    String after = MetroBundle.message("charts.series.now");
    // The order, snapshot first and then now, fixes the row order within each zone, so the rows
    // run OK/snapshot, OK/now, WARNING/snapshot and so on.
    List<Period> periods = List.of(
        new Period(SNAPSHOT, before, summary.before()),
        new Period(NOW, after, summary.after()));

    List<Object> zoneColumn = SpecSupport.list();
    List<Object> periodColumn = SpecSupport.list();
    List<Object> count = SpecSupport.list();
    List<Object> caption = SpecSupport.list();
    List<Object> tip = SpecSupport.list();
    // Наибольшее число (не меньше 1) задаёт высоту оси и отступ подписей.
    int ceiling = 1;
    for (Severity zone : ZoneCounts.ZONES) {
      for (Period period : periods) {
        // Only the three zones in ZONES are walked, so NONE never gets a column.
        int value = period.counts().get(zone);
        zoneColumn.add(zone.name());
        periodColumn.add(period.key());
        count.add(value);
        caption.add(NumberTexts.formatCount(value));
        tip.add(MetroBundle.message("charts.changes.tip",
            ChartTexts.zone(zone), period.text(), NumberTexts.formatCount(value)));
        // For counts up to 12, ceiling is 12, labels are lifted by 0.12 and the scale top is 13.8;
        // when every count is 0, the start value of 1 still gives a top of 1.15.
        ceiling = Math.max(ceiling, value);
      }
    }

    List<Object> layers = SpecSupport.list(
        // size 0: столбцы без обводки.
        SpecSupport.map(
            "geom", "bar",
            "stat", "identity",
            "position", dodge(),
            "size", 0.0,
            "mapping", SpecSupport.map("x", "zone", "y", "count",
                "fill", "zone", "alpha", "period", "group", "period"),
            "tooltips", SpecSupport.tipTooltips()),
        SpecSupport.map(
            "geom", "text",
            "position", dodge(),
            "mapping", SpecSupport.map("x", "zone", "y", "count",
                "label", "label", "group", "period"),
            "vjust", "bottom",
            "nudge_y", ceiling * 0.01,
            "size", SpecSupport.COUNT_TEXT_SIZE,
            "color", ChartTheme.foreground(),
            "family", ChartTheme.fontFamily(),
            "tooltips", "none"));

    // Zone names form the domain for both the x and fill scales, so a zone with zero elements
    // still keeps its column and its colour.
    List<Object> domain = SpecSupport.list();
    List<Object> labels = SpecSupport.list();
    List<Object> fills = SpecSupport.list();
    for (Severity zone : ZoneCounts.ZONES) {
      domain.add(zone.name());
      labels.add(ChartTexts.zone(zone));
      fills.add(ChartTheme.zoneHex(zone));
    }

    // Row order does not decide the position of the columns; the x limits fix them in the order of
    // ZONES.
    Map<String, Object> spec = SpecSupport.plot(layers,
        SpecSupport.list(
            SpecSupport.map("aesthetic", "x",
                "name", MetroBundle.message("charts.column.zone"),
                "limits", domain, "labels", labels),
            // запас над самым высоким столбцом под подписи
            SpecSupport.countScale(
                ChartTexts.elements(data.metric().getLevel()),
                ceiling * 1.15),
            SpecSupport.map("aesthetic", "fill",
                "values", fills, "limits", SpecSupport.copy(domain),
                "guide", "none"),
            SpecSupport.map("aesthetic", "alpha",
                "name", "",
                "values", SpecSupport.list(SNAPSHOT_ALPHA, 1.0),
                "limits", SpecSupport.list(SNAPSHOT, NOW),
                "labels", SpecSupport.list(before, after))));

    // The column names must match the names used in the layer mappings, and every column holds 2 ×
    // 3 = 6 entries in the same row order.
    spec.put("data", SpecSupport.map(
        "zone", zoneColumn, "period", periodColumn, "count", count,
        "label", caption, "tip", tip));
    // Ключи легенды периода рисуются заливкой зоны «ок» с цветом фона вместо обводки.
    spec.put("guides", SpecSupport.map("alpha", SpecSupport.map(
        "name", "legend",
        "override_aes", SpecSupport.map(
            "fill", ChartTheme.zoneHex(Severity.OK),
            "color", ChartTheme.background()))));
    return spec;
  }
}
