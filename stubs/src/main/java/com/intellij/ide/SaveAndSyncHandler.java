/*
 * Stand-in for the platform class com.intellij.ide.SaveAndSyncHandler, for running the plug-in
 * without the IDE: a scheduled project save writes the project's state at once (unless the
 * application forbids saving).
 */
package com.intellij.ide;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

import standin.ProjectModel;

/**
 * Saves settings.
 */
public class SaveAndSyncHandler {
  private static final SaveAndSyncHandler INSTANCE = new SaveAndSyncHandler();

  protected SaveAndSyncHandler() {
  }

  public static @NotNull SaveAndSyncHandler getInstance() {
    return INSTANCE;
  }

  /**
   * Writes the state of the project's persistent components.
   */
  public void scheduleProjectSave(@NotNull Project project) {
    if (!project.isDisposed()) {
      ProjectModel.of(project).saveState();
    }
  }
}
