/*
 * Stand-in for the lets-plot class org.jetbrains.letsPlot.awt.plot.swing.SwingPlotPanel, for
 * running the plug-in without the IDE: a Swing component drawing a processed plot spec at its
 * current size (redrawn at once on resize), with the tooltips of the spec's layers on hover. What
 * building the plot reports goes to the messages handler.
 */
package org.jetbrains.letsPlot.awt.plot.swing;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

import standin.plot.PlotView;

/** A plot in a Swing component. */
public class SwingPlotPanel extends PlotView {
  /**
   * preserveAspectRatio and preferredSizeFromPlot (passed false by the plug-in) and the repaint delay
   * play no part here: the plot always fills the component and is redrawn on every paint.
   */
  public SwingPlotPanel(@NotNull Map<String, Object> processedSpec, boolean preserveAspectRatio, boolean preferredSizeFromPlot,
                        int repaintDelay, @NotNull Function1<? super List<String>, Unit> computationMessagesHandler) {
    super(processedSpec, computationMessagesHandler::invoke);
  }
}
