/*
 * Draws a histogram of element values, with a summary that counts valued elements and, when
 * thresholds exist, elements per zone. Linear bins come from the elements, limits and ratio flag
 * in the constructor. Log-scale bins are computed lazily from scale-remapped data with an extra
 * true argument, then cached. Build and export decide emptiness from the linear bins, even when a
 * log scale is requested.
 */
package stau.metro.ui.charts;

import com.intellij.openapi.Disposable;

import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetroBundle;
import stau.metro.i18n.NumberTexts;
import stau.metro.ui.results.ChartData;

/**
 * «Распределение»: гистограмма значений. Интервалы — из {@link Binning};
 * саммари считает зоны через {@link ZoneCounts}.
 */
final class DistributionTab implements ChartTab {
  private final ChartData data;
  private final Binning.Result bins;
  /** Гистограмма для лог-шкалы, считается по требованию. */
  private @Nullable Binning.Result logBins;

  DistributionTab(@NotNull ChartData data) {
    this.data = data;
    // Linear bins are computed eagerly because emptiness checks and exportable rely on them.
    bins = Binning.of(data.elements(), data.limits(), data.isRatio());
  }

  @Override
  public @NotNull ChartKind kind() {
    return ChartKind.DISTRIBUTION;
  }

  @Override
  public boolean usesValueScale() {
    return true;
  }

  @Override
  public @NotNull JComponent build(@NotNull Disposable parent) {
    return build(parent, ValueScale.LINEAR);
  }

  @Override
  public @NotNull JComponent build(@NotNull Disposable parent, @NotNull ValueScale scale) {
    if (bins.bins().isEmpty()) return ChartTab.message(MetroBundle.message("charts.empty"));
    return ChartTab.withSummary(summary(), PlotRenderer.render(
      HistogramSpec.build(data, binsOn(scale), scale), parent));
  }

  /** Бины нужной шкалы: линейные готовы в {@link #bins}, лог считается лениво. */
  private @NotNull Binning.Result binsOn(@NotNull ValueScale scale) {
    if (!scale.isLog()) return bins;
    if (logBins == null) {
      // The scale remaps both the elements and the limits, so bin edges and limits share the log
      // axis. The ratio flag is still read from the unscaled data.
      ChartData positions = scale.apply(data);
      logBins = Binning.of(positions.elements(), positions.limits(), data.isRatio(), true);
    }
    // Cached after the first log request and returned for every later log request.
    return logBins;
  }

  @Override
  public boolean exportable() {
    return !bins.bins().isEmpty();
  }

  @Override
  public @Nullable ChartExport export() {
    return export(ValueScale.LINEAR);
  }

  @Override
  public @Nullable ChartExport export(@NotNull ValueScale scale) {
    return bins.bins().isEmpty() ? null : ChartExport.plot(HistogramSpec.build(data, binsOn(scale), scale));
  }

  @NotNull List<String> summary() {
    String elements = ChartTexts.elements(data.metric().getLevel());
    // Counts only valued elements, not every element.
    String count = NumberTexts.formatCount(data.valued().size());
    // Without thresholds there are no zones, so only the element noun for the metric level and the
    // valued count are reported.
    if (!data.hasThresholds()) {
      return List.of(MetroBundle.message("charts.distribution.summary", elements, count));
    }
    // The ok, warning and error counts fill the zone variant of the message.
    ZoneCounts zones = ZoneCounts.current(data);
    return List.of(MetroBundle.message("charts.distribution.summary.zones", elements, count,
      NumberTexts.formatCount(zones.ok()), NumberTexts.formatCount(zones.warning()),
      NumberTexts.formatCount(zones.error())));
  }
}
