/*
 * A global action whose target is the one a MetricsView returns from updateAction, registered
 * under the key StauMetro.Recalculate.
 */
package stau.metro.ui.results;

import com.intellij.openapi.actionSystem.AnAction;

import org.jetbrains.annotations.NotNull;

/** Delegates to the results view's recalculate action. */
public final class RecalculateResultsAction extends ResultsViewAction {
  public RecalculateResultsAction() {
    super("StauMetro.Recalculate");
  }

  @Override
  @NotNull
  AnAction targetIn(@NotNull MetricsView view) {
    return view.updateAction();
  }
}
