/*
 * Connects the results UI to an optional charts implementation found through an IntelliJ extension
 * point. Callers obtain the provider with getInstance(), which may be null. They ask hasCharts()
 * before offering a chart, then ask the provider to build the chart dialog, the evolution dialog
 * or an embedded histogram. The ChartData overload of createDialog wraps its data with
 * ChartSource.of, so implementations only need the ChartSource variant.
 */
package stau.metro.ui.results;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;

/**
 * Entry point for an optional charts implementation, registered through the
 * {@code stau.metro.chartsProvider} extension point.
 */
public interface ChartsProvider {
  /** The first registered provider, or {@code null} when none is present. */
  @Nullable
  static ChartsProvider getInstance() {
    // getExtensionList returns the providers in registration order. Only the first is ever used,
    // and any further registrations are ignored.
    List<ChartsProvider> providers = EP_NAME.getExtensionList();
    // A null result tells callers to leave out chart features altogether, as ColumnMenu.create
    // does for its chart and evolution entries.
    return providers.isEmpty() ? null : providers.get(0);
  }

  /** Whether there are charts to show for this metric and scope. */
  boolean hasCharts(@NotNull Metric metric, boolean elementScope);

  /**
   * The dialog presenting the charts of the given source; {@code navigator} and
   * {@code pointers} lead to the element behind a bar.
   */
  @NotNull
  DialogWrapper createDialog(@NotNull Project project, @NotNull ChartSource source,
                             @NotNull Predicate<String> navigator,
                             @NotNull Function<String, @Nullable SmartPsiElementPointer<?>> pointers);

  /** The embedded histogram panel for the given data, tied to {@code disposable}. */
  @NotNull
  JComponent createHistogram(@NotNull ChartData data, @NotNull Disposable disposable);

  /** The dialog of the evolution chart. */
  @NotNull
  DialogWrapper createEvolutionDialog(@NotNull Project project, @NotNull EvolutionData data);

  /**
   * Shorthand of {@link #createDialog(com.intellij.openapi.project.Project, ChartSource, java.util.function.Predicate, java.util.function.Function)}
   * for a single, already computed chart.
   */
  default @NotNull DialogWrapper createDialog(@NotNull Project project, @NotNull ChartData data,
                                              @NotNull Predicate<String> navigator,
                                              @NotNull Function<String, @Nullable SmartPsiElementPointer<?>> pointers) {
    // Through ChartSource.of, the resulting dialog offers only data.metric(), and every data
    // lookup returns this same data.
    return createDialog(project, ChartSource.of(data), navigator, pointers);
  }

  /**
   * As an interface field this is implicitly public static final. getInstance() reads the
   * registered providers through this name, so it has to match the extension point's declared
   * name.
   */
  ExtensionPointName<ChartsProvider> EP_NAME =
      new ExtensionPointName<>("stau.metro.chartsProvider");
}
