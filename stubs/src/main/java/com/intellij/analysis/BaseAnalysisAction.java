/*
 * Stand-in for the platform class com.intellij.analysis.BaseAnalysisAction, for running the
 * plug-in without the IDE. An action that asks for an analysis scope first: it shows a
 * BaseAnalysisActionDialog offering the whole project, a module and the directory and file of the
 * file in the action's data context, with the action's additional settings below, and on OK
 * calls analyze with the chosen scope.
 */
package com.intellij.analysis;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.function.Supplier;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An action run on a scope the user chooses in a dialog. */
public abstract class BaseAnalysisAction extends AnAction {
  private final Supplier<String> title;
  private final Supplier<String> analysisNoun;

  /** {@code title} is the action's text, {@code analysisNoun} names what the whole-project choice analyzes. */
  protected BaseAnalysisAction(@NotNull Supplier<String> title, @NotNull Supplier<String> analysisNoun) {
    super(title);
    this.title = title;
    this.analysisNoun = analysisNoun;
  }

  /** Enabled when there is a project. */
  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabled(e.getProject() != null);
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  /** Shows the scope dialog and analyzes the chosen scope on OK. */
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) {
      return;
    }
    PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
    VirtualFile virtualFile = e.getData(CommonDataKeys.VIRTUAL_FILE);
    if (file == null && virtualFile != null && !virtualFile.isDirectory()) {
      file = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(virtualFile));
    }
    BaseAnalysisActionDialog dialog = new BaseAnalysisActionDialog(getDialogTitle(), analysisNoun.get(), project, file,
        d -> getAdditionalActionSettings(project, d));
    if (dialog.showAndGet()) {
      analyze(project, dialog.getScope());
    }
  }

  /** The title of the scope dialog. */
  protected String getDialogTitle() {
    return title.get();
  }

  /** The panel shown below the scope choices, or null. */
  protected @Nullable JComponent getAdditionalActionSettings(@NotNull Project project, BaseAnalysisActionDialog dialog) {
    return null;
  }

  /** Runs the analysis on the chosen scope. */
  protected abstract void analyze(@NotNull Project project, @NotNull AnalysisScope scope);
}
