/*
 * Answers the results page's chart requests. It reports whether a metric has any chart kind for
 * the given snapshot state, builds the general charts dialog or the evolution dialog, and renders
 * a histogram component for embedding. The histogram path bins the chart data first and renders a
 * plot only when at least one bin results; otherwise it returns a message tab.
 */
package stau.metro.ui.charts;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.i18n.MetroBundle;
import stau.metro.ui.results.ChartData;
import stau.metro.ui.results.ChartSource;
import stau.metro.ui.results.ChartsProvider;
import stau.metro.ui.results.EvolutionData;

/**
 * The charts dialogs and histogram offered to the results page.
 */
public final class ChartsDialogProvider implements ChartsProvider {

    @Override
    public boolean hasCharts(@NotNull Metric metric, boolean hasSnapshot) {
        // A metric has charts exactly when ChartKind offers at least one kind for it under this
        // snapshot state.
        return !ChartKind.available(metric, hasSnapshot).isEmpty();
    }

    @Override
    public @NotNull DialogWrapper createDialog(@NotNull Project project,
                                               @NotNull ChartSource source,
                                               @NotNull Predicate<String> navigator,
                                               @NotNull Function<String, @Nullable SmartPsiElementPointer<?>> pointers) {
        return new ChartsDialog(project, source, navigator, pointers);
    }

    @Override
    public @NotNull DialogWrapper createEvolutionDialog(@NotNull Project project, @NotNull EvolutionData data) {
        return new EvolutionDialog(project, data);
    }

    @Override
    public @NotNull JComponent createHistogram(@NotNull ChartData data, @NotNull Disposable parent) {
        Binning.Result bins = Binning.of(data.elements(), data.limits(), data.isRatio());
        // With no bins there is nothing to plot, so a localized empty-data message is shown in
        // place of the chart.
        if (bins.bins().isEmpty()) {
            return ChartTab.message(MetroBundle.message("charts.empty"));
        }
        return PlotRenderer.renderInModalDialog(
                HistogramSpec.build(data, bins, true), parent);
    }
}
