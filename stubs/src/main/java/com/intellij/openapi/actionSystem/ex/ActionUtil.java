/*
 * Stand-in for the platform class com.intellij.openapi.actionSystem.ex.ActionUtil, for running the
 * plug-in without the IDE. Updates an action with an event (under a read action when the action
 * asks for a background update; disabled in dumb mode unless it is dumb-aware) and performs it.
 */
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/** Runs actions' updates and performances. */
public final class ActionUtil {
  private ActionUtil() {
  }

  /** Runs {@code action}'s update on {@code e}'s presentation. */
  public static void updateAction(@NotNull AnAction action, @NotNull AnActionEvent e) {
    Application application = ApplicationManager.getApplication();
    if (action.getActionUpdateThread() == ActionUpdateThread.BGT && application != null
        && !application.isReadAccessAllowed()) {
      application.runReadAction(() -> action.update(e));
    } else {
      action.update(e);
    }
    Project project = e.getProject();
    if (!action.isDumbAware() && project != null && !project.isDisposed() && DumbService.isDumb(project)) {
      e.getPresentation().setEnabled(false);
    }
  }

  /** Runs {@code action} with {@code e}. */
  public static void performAction(@NotNull AnAction action, @NotNull AnActionEvent e) {
    action.actionPerformed(e);
  }
}
