/*
 * Turns a raw Lets-Plot spec map into a Swing chart component or into SVG or PNG output. Every
 * path first runs processRawSpecs. A failed spec, or any RuntimeException or LinkageError, becomes
 * a logged message component through failed, so the component builders never throw those.
 * Components are registered with the caller's Disposable and are disposed with it. The exporters
 * first call reject, which runs validate, so a bad spec surfaces as an IOException before any
 * export work starts.
 */
package stau.metro.ui.charts;

import com.intellij.charts.core.ChartPage;
import com.intellij.charts.core.ChartPlotPanel;
import com.intellij.charts.core.axes.settings.AxesSettings;
import com.intellij.charts.core.settings.ChartSettings;
import com.intellij.charts.settings.SeriesSettingsPanel;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Disposer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.letsPlot.awt.canvas.FontManager;
import org.jetbrains.letsPlot.awt.plot.PlotImageExport;
import org.jetbrains.letsPlot.awt.plot.swing.SwingPlotPanel;
import org.jetbrains.letsPlot.commons.geometry.DoubleVector;
import org.jetbrains.letsPlot.core.spec.config.PlotConfig;
import org.jetbrains.letsPlot.core.util.MonolithicCommon;
import org.jetbrains.letsPlot.core.util.PlotExportCommon;
import org.jetbrains.letsPlot.core.util.PlotSvgExport;
import org.jetbrains.letsPlot.core.util.sizing.SizingPolicy;

import stau.metro.i18n.MetroBundle;

public final class PlotRenderer {

  private static final Logger LOG = Logger.getInstance(PlotRenderer.class);

  /**
   * Fixed size used only for the trial build in validate; the width and height later passed to svg
   * or png play no part in validation.
   */
  private static final double CHECK_WIDTH = 600;
  private static final double CHECK_HEIGHT = 400;
  /**
   * Passed to SwingPlotPanel in renderInModalDialog as its repaint delay argument.
   */
  private static final int REPAINT_DELAY = 300;

  private PlotRenderer() {
  }

  /**
   * Builds the chart through a ChartPage with default axes and no series settings. Both the page
   * and the created panel are tied to parent.
   */
  public static @NotNull JComponent render(@NotNull Map<String, Object> spec, @NotNull Disposable parent) {
    final JComponent component;
    try {
      Map<String, Object> processedSpecs = MonolithicCommon.INSTANCE.processRawSpecs(spec, false);
      if (PlotConfig.Companion.isFailure(processedSpecs)) {
        component = failed(PlotConfig.Companion.getErrorMessage(processedSpecs), null);
      }
      else {
        ChartPage page = new ChartPage(new ChartSettings(new AxesSettings(), List.of()),
                                       SeriesSettingsPanel.Mode.WITHOUT_COLUMNS_LIST);
        // The page is registered before createPlot runs, so it is still disposed with parent if
        // createPlot throws.
        Disposer.register(parent, page);
        ChartPlotPanel panel = page.createPlot(processedSpecs);
        Disposer.register(parent, panel::dispose);
        component = panel;
      }
    }
    catch (RuntimeException | LinkageError error) {
      return failed(error.toString(), error);
    }
    return component;
  }

  /**
   * Same flow as render, but it uses a bare SwingPlotPanel instead of a ChartPage. Messages
   * reported by the panel are logged at info level.
   */
  public static @NotNull JComponent renderInModalDialog(@NotNull Map<String, Object> spec, @NotNull Disposable parent) {
    final JComponent component;
    try {
      Map<String, Object> processedSpecs = MonolithicCommon.INSTANCE.processRawSpecs(spec, false);
      if (PlotConfig.Companion.isFailure(processedSpecs)) {
        component = failed(PlotConfig.Companion.getErrorMessage(processedSpecs), null);
      }
      else {
        SwingPlotPanel panel = new SwingPlotPanel(processedSpecs, false, false, REPAINT_DELAY, messages -> {
          messages.forEach(message -> LOG.info("Stau Metro chart: " + message));
          // The callback is a Kotlin function type, so it must return Unit.INSTANCE instead of
          // null.
          return Unit.INSTANCE;
        });
        panel.setOpaque(false);
        Disposer.register(parent, panel::dispose);
        component = panel;
      }
    }
    catch (RuntimeException | LinkageError error) {
      return failed(error.toString(), error);
    }
    return component;
  }

  /**
   * Returns null when the spec is usable, otherwise a reason string. A spec can pass processing
   * and still fail to build, so both stages are checked.
   */
  static @Nullable String validate(@NotNull Map<String, Object> spec) {
    try {
      Map<String, Object> processedSpecs = MonolithicCommon.INSTANCE.processRawSpecs(spec, false);
      if (PlotConfig.Companion.isFailure(processedSpecs)) {
        return PlotConfig.Companion.getErrorMessage(processedSpecs);
      }
      // A build failure arrives as a PlotsBuildResult.Error value instead of an exception, so the
      // result type is tested here.
      if (MonolithicCommon.INSTANCE.buildPlotsFromProcessedSpecs(processedSpecs,
                                                                 new DoubleVector(CHECK_WIDTH, CHECK_HEIGHT),
                                                                 SizingPolicy.Companion.fixed(CHECK_WIDTH, CHECK_HEIGHT))
          instanceof MonolithicCommon.PlotsBuildResult.Error error) {
        return error.getError();
      }
      return null;
    }
    catch (RuntimeException | LinkageError error) {
      return error.toString();
    }
  }

  /**
   * The raw spec is processed twice: once in validate, then again inside the exporter. Runtime
   * failures are wrapped so that callers handle only IOException.
   */
  static @NotNull String svg(@NotNull Map<String, Object> spec, double width, double height) throws IOException {
    reject(spec);
    try {
      return PlotSvgExport.INSTANCE.buildSvgImageFromRawSpecs(spec, new DoubleVector(width, height), PlotExportCommon.SizeUnit.PX);
    }
    catch (RuntimeException | LinkageError error) {
      throw new IOException(error.toString(), error);
    }
  }

  static byte @org.jetbrains.annotations.NotNull [] png(@NotNull Map<String, Object> spec, double width, double height, int scale)
    throws IOException {
    reject(spec);
    try {
      // scale is passed straight through to the image exporter. The returned image's bytes are the
      // PNG data.
      return PlotImageExport.INSTANCE.buildImageFromRawSpecs(spec, PlotImageExport.Format.PNG.INSTANCE, scale, null,
                                                             new DoubleVector(width, height),
                                                             PlotExportCommon.SizeUnit.PX,
                                                             new FontManager()).getBytes();
    }
    catch (RuntimeException | LinkageError error) {
      throw new IOException(error.toString(), error);
    }
  }

  /**
   * Converts a non-null validate reason into an IOException whose message is that reason.
   */
  private static void reject(Map<String, Object> spec) throws IOException {
    String reason = validate(spec);
    if (reason != null) {
      throw new IOException(reason);
    }
  }

  /**
   * error is null when the reason comes from a spec failure rather than a thrown error, so the log
   * entry then has no stack trace.
   */
  private static JComponent failed(@NotNull String reason, @Nullable Throwable error) {
    LOG.warn("Stau Metro chart could not be drawn: " + reason, error);
    return ChartTab.message(MetroBundle.message("charts.render.failed", reason));
  }
}
