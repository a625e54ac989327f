/*
 * Base for actions that run a metrics calculation over the view's current scope and profile.
 * actionPerformed marks the view as calculating, and update keeps every such action disabled until
 * onEnd clears that mark. onFinish stamps the run with its origin, saves it to history in the
 * background, and passes it to show. Subclasses decide only how the finished run is displayed.
 */
package stau.metro.ui.results;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.util.function.Supplier;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

import stau.metro.profile.MetricsProfile;
import stau.metro.run.MetricsRun;
import stau.metro.run.MetricsRunner;
import stau.metro.run.RunHistory;

/** Base of the toolbar actions that launch a calculation; enabled only while no calculation is running. */
abstract class RecalculateAction extends AnAction {
  protected final MetricsView view;
  private final Project project;

  RecalculateAction(@NotNull MetricsView view, @NotNull Project project, @NotNull Supplier<String> text,
                    @NotNull Supplier<String> description, @NotNull Icon icon) {
    super(text, description, icon);
    this.view = view;
    this.project = project;
  }

  /** Called when the calculation has finished, to display its results. */
  protected abstract void show(@NotNull MetricsRun run);

  @Override
  public void update(@NotNull AnActionEvent event) {
    event.getPresentation().setEnabled(!view.isCalculating());
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // update reads view state, so it runs on the EDT.
    return ActionUpdateThread.EDT;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent event) {
    // Scope and profile are captured at click time, so later changes in the view affect neither
    // this run nor its recorded origin.
    AnalysisScope scope = view.getCurrentScope();
    MetricsProfile profile = view.getCurrentProfile();
    MetricsRun metricsRun = new MetricsRun();
    // Set before execute, so update disables these actions while the run is in progress.
    view.setCalculating(true);
    new MetricsRunner(project, scope) {
      @Override
      public void onEnd() {
        RecalculateAction.this.view.setCalculating(false);
      }

      @Override
      public void onFinish() {
        // The origin is recorded before saving, so the history entry carries it.
        metricsRun.setOrigin(profile, scope);
        RunHistory.getInstance(RecalculateAction.this.project).saveInBackground(metricsRun);
        RecalculateAction.this.show(metricsRun);
      }
    }.execute(profile, metricsRun);
  }
}
