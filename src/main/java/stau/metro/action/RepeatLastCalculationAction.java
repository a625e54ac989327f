/*
 * Reruns the last remembered request without showing the scope dialog. update enables the action
 * only for an open project that is not in dumb mode and has a stored request. actionPerformed
 * reads that request again and looks up the current form of its profile. It then saves all open
 * documents and calls MetricsLauncher.launch, which records the request once more.
 */
package stau.metro.action;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricsProfile;
import stau.metro.settings.StauMetroConfig;

/**
 * „Berechnung wiederholen“: rechnet das zuletzt berechnete Ziel – denselben Bereich mit
 * demselben Profil, in dessen aktueller Gestalt – ohne neuen Scope-Dialog noch einmal durch.
 *
 * <p>Der Auftrag lebt im Speicher (vgl. {@link LastCalculation}): nach einem
 * IDE-Neustart gibt es nichts zu wiederholen, die Aktion bleibt dann ausgegraut.
 */
public class RepeatLastCalculationAction extends AnAction {

  public RepeatLastCalculationAction() {
    super(
        MetroBundle.messagePointer("action.StauMetro.RepeatLastCalculation.text"),
        MetroBundle.messagePointer("action.StauMetro.RepeatLastCalculation.description"),
        AllIcons.Actions.Rerun);
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // update only reads presentation texts, the dumb state and the service, so it is run off the
    // UI thread.
    return ActionUpdateThread.BGT;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    Presentation presentation = e.getPresentation();
    presentation.setText(MetroBundle.message("action.StauMetro.RepeatLastCalculation.text"));
    presentation.setDescription(MetroBundle.message("action.StauMetro.RepeatLastCalculation.description"));
    // All three conditions must hold. For example, a project with a stored request stays greyed
    // out while indexing puts it in dumb mode.
    presentation.setEnabled(project != null
        && !DumbService.isDumb(project)
        && LastCalculation.getInstance(project).get() != null);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    // The request is read again here because it may have been cleared since update ran.
    LastCalculation.Request last = (project == null)
        ? null
        : LastCalculation.getInstance(project).get();
    if (last == null) {
      return;
    }

    // Das Profil kann sich seit der letzten Berechnung geändert haben; wiederholt wird mit seiner
    // aktuellen Gestalt. Ein gelöschtes Profil lässt sich nicht wiederholen.
    MetricsProfile profile = MetricsLauncher.currentVersionOf(last.profile());
    // Here project is non-null, because a request was found for it.
    if (profile == null) {
      MetricsLauncher.tell(project,
          MetroBundle.message("repeat.profile.deleted", last.profile().getName()));
      return;
    }

    // Unsaved editor contents are written to their files before the run starts.
    FileDocumentManager.getInstance().saveAllDocuments();
    // The remembered scope is reused as it is, but with the profile just looked up.
    MetricsLauncher.launch(project, last.scope(), profile,
        StauMetroConfig.getInstance().isShowOnlyWarnings());
  }
}
