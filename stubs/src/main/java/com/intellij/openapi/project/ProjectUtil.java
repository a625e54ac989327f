/*
 * Stand-in for the platform class com.intellij.openapi.project.ProjectUtil, for running the plug-in
 * without the IDE: a stand-in project's folder is its directory.
 */
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.ProjectModel;

/**
 * Project helpers.
 */
public final class ProjectUtil {
  private ProjectUtil() {
  }

  /**
   * The project's folder, or null for a project the stand-in did not open.
   */
  public static @Nullable VirtualFile guessProjectDir(@NotNull Project project) {
    ProjectModel model = project.isDisposed() ? null : project.getService(ProjectModel.class);
    return model == null ? null : model.getRootDirectory();
  }
}
