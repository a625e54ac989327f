/*
 * A global action whose target is the one a MetricsView returns from updateWithDiffAction,
 * registered under the key StauMetro.RecalculateAndCompare.
 */
package stau.metro.ui.results;

import com.intellij.openapi.actionSystem.AnAction;

import org.jetbrains.annotations.NotNull;

/** Delegates to the results view's recalculate-and-compare action. */
public final class RecalculateAndCompareResultsAction extends ResultsViewAction {
  public RecalculateAndCompareResultsAction() {
    super("StauMetro.RecalculateAndCompare");
  }

  @Override
  @NotNull
  AnAction targetIn(@NotNull MetricsView view) {
    return view.updateWithDiffAction();
  }
}
