/*
 * Plots the empirical cumulative distribution of element values, with a summary of the median, the
 * 90th percentile and the maximum. The linear ECDF is built in the constructor. A log-scale ECDF
 * is built on first use from values remapped by the scale and then cached, so build and export
 * share it. Summary figures always come from the linear ECDF, whichever scale is drawn.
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
 * «Кумулятивная доля»: ECDF значений; медиана, p90 и максимум в саммари.
 */
final class CumulativeTab implements ChartTab {
  private final ChartData data;
  /**
   * Null when no element has a current value. In that case build shows the empty message, summary
   * is empty and linear export returns null.
   */
  private final @Nullable Ecdf ecdf;
  /** ECDF значений, пересчитанных лог-шкалой; считается по требованию. */
  private @Nullable Ecdf logEcdf;

  CumulativeTab(@NotNull ChartData data) {
    this.data = data;
    ecdf = Ecdf.of(data.elements());
  }

  @Override
  public @NotNull ChartKind kind() {
    return ChartKind.CUMULATIVE;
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
    Ecdf shown = ecdfOn(scale);
    if (shown == null) return ChartTab.message(MetroBundle.message("charts.empty"));
    return ChartTab.withSummary(summary(), PlotRenderer.render(EcdfSpec.build(data, shown, scale), parent));
  }

  /**
   * ECDF нужной шкалы: линейная считается сразу, лог — лениво, из значений,
   * пересчитанных шкалой.
   */
  private @Nullable Ecdf ecdfOn(@NotNull ValueScale scale) {
    if (!scale.isLog()) return ecdf;
    // Built on the first log request and reused for every later log request, whichever log scale
    // is passed.
    if (logEcdf == null) logEcdf = Ecdf.of(scale.apply(data).elements());
    return logEcdf;
  }

  @Override
  public boolean exportable() {
    // Availability is judged by the linear ECDF only.
    return ecdf != null;
  }

  @Override
  public @Nullable ChartExport export() {
    return export(ValueScale.LINEAR);
  }

  @Override
  public @Nullable ChartExport export(@NotNull ValueScale scale) {
    Ecdf shown = ecdfOn(scale);
    return shown == null ? null : ChartExport.plot(EcdfSpec.build(data, shown, scale));
  }

  @NotNull List<String> summary() {
    if (ecdf == null) return List.of();
    // For ratio metrics the quantiles and maximum are formatted with the percent flag set.
    boolean percent = data.isRatio();
    return List.of(MetroBundle.message("charts.cumulative.summary",
      NumberTexts.format(ecdf.quantile(0.5), percent),
      NumberTexts.format(ecdf.quantile(0.9), percent),
      NumberTexts.format(ecdf.max(), percent)));
  }
}
