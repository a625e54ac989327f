/*
 * Adds the metrics calculation to the IDE's standard analysis-scope dialog.
 * getAdditionalActionSettings builds the extra panel when the dialog opens and stores the
 * changed-files choice in a field. analyze runs after the dialog is confirmed: it takes and clears
 * that field, swaps in a ChangedFilesScope when the choice is ticked, and passes the result to
 * MetricsLauncher. It also passes the selected profile and the warnings-only flag from the global
 * config. The dialog's checkbox writes that flag straight into the config, so the two methods also
 * share state through it.
 */
package stau.metro.action;

import com.intellij.analysis.AnalysisScope;
import com.intellij.analysis.BaseAnalysisAction;
import com.intellij.analysis.BaseAnalysisActionDialog;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.UIUtil;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricsProfile;
import stau.metro.profile.MetricsProfileRepository;
import stau.metro.scope.ChangedFilesScope;
import stau.metro.settings.StauMetroConfig;
import stau.metro.ui.profile.ProfileSelectionPanel;
import stau.metro.ui.scope.ChangedFilesChoice;

/**
 * Aktion „Metriken berechnen“ mit Scope-Dialog.
 *
 * <p>Ergänzt den Scope-Dialog in der Region „Additional Actions Settings“ um die Profilauswahl,
 * optional die Auswahl geänderter Dateien und eine Checkbox für „nur Warnungen“.
 */
public class ProjectMetricsAction extends BaseAnalysisAction {

  /**
   * Die Auswahl geänderter Dateien aus dem Scope-Dialog; wird von {@link #analyze} einmalig
   * verbraucht und danach geleert.
   */
  @Nullable
  private ChangedFilesChoice changedFilesChoice = null;

  public ProjectMetricsAction() {
    // The message pointers defer the bundle lookup until the texts are actually needed.
    super(MetroBundle.messagePointer("ui.action.calculate-metrics"),
        MetroBundle.messagePointer("ui.element.project"));
  }

  @Override
  protected String getDialogTitle() {
    return MetroBundle.message("ui.scope.dialog-title");
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    // The base update runs first so that its own presentation logic is kept. Only the text and
    // description are overwritten afterward.
    super.update(e);
    Presentation presentation = e.getPresentation();
    presentation.setText(MetroBundle.message("action.StauMetro.CalculateMetrics.text"));
    presentation.setDescription(MetroBundle.message("action.StauMetro.CalculateMetrics.description"));
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // With EDT, the platform calls update on the event dispatch thread.
    return ActionUpdateThread.EDT;
  }

  @Override
  protected void analyze(@NotNull Project project, @NotNull AnalysisScope scope) {
    MetricsProfileRepository repository = MetricsProfileRepository.getInstance();
    MetricsProfile profile = repository.getSelectedProfile(project);
    // Without a selected profile, the action ends quietly, with no notice and no run.
    if (profile == null) {
      return;
    }

    // Nur wenn die Änderungen angehakt waren, greift ihr Bereich; sonst der von Hand gewählte.
    ChangedFilesChoice choice = changedFilesChoice;
    // The field is cleared at once, so a choice from an earlier dialog can never affect a later
    // run.
    changedFilesChoice = null;
    // The dialog's scope is passed into ChangedFilesScope alongside the chosen reference, rather
    // than being dropped.
    AnalysisScope effective = (choice != null && choice.isSelected())
        ? new ChangedFilesScope(project, choice.getReference(), scope)
        : scope;

    // The flag is read from config, which already holds whatever the dialog checkbox last set.
    MetricsLauncher.launch(project, effective, profile,
        StauMetroConfig.getInstance().isShowOnlyWarnings());
  }

  /**
   * Gibt das Panel zurück, das in der Region „Additional Actions Settings“
   * des Scope-Dialogs angezeigt wird: Profilauswahl, gegebenenfalls die
   * Auswahl geänderter Dateien und eine Checkbox für „nur Warnungen“.
   */
  @Override
  protected @Nullable JComponent getAdditionalActionSettings(
      @NotNull Project project,
      BaseAnalysisActionDialog dialog) {

    JBCheckBox onlyWarningsCheckbox = new JBCheckBox(
        UIUtil.removeMnemonic(MetroBundle.message("ui.scope.only-exceeding")),
        StauMetroConfig.getInstance().isShowOnlyWarnings());
    // Each toggle is stored immediately, so it stays in effect even if the dialog is then
    // cancelled.
    onlyWarningsCheckbox.addActionListener(e ->
        StauMetroConfig.getInstance().setShowOnlyWarnings(onlyWarningsCheckbox.isSelected()));

    // Auswahl geänderter Dateien, sofern für das Projekt verfügbar.
    changedFilesChoice = ChangedFilesChoice.create(project);

    // The order of the panel, top to bottom, is: profile selection, then the optional
    // changed-files choice, then the warnings-only checkbox.
    FormBuilder form = FormBuilder.createFormBuilder()
        .addComponent(new ProfileSelectionPanel(project));
    if (changedFilesChoice != null) {
      form.addComponent(changedFilesChoice.getComponent());
    }
    return form.addComponent(onlyWarningsCheckbox).getPanel();
  }
}
