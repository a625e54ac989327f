/*
 * Stand-in for the platform class com.intellij.openapi.roots.ProjectRootManager, for running the
 * plug-in without the IDE: the source roots of the stand-in's project model.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

import standin.ProjectModel;

/**
 * The roots of a project.
 */
public class ProjectRootManager {
  private final ProjectModel model;

  public ProjectRootManager(@NotNull ProjectModel model) {
    this.model = model;
  }

  public static @NotNull ProjectRootManager getInstance(@NotNull Project project) {
    return project.getService(ProjectRootManager.class);
  }

  /**
   * The source and test roots of all modules.
   */
  public @NotNull VirtualFile[] getContentSourceRoots() {
    return model.contentSourceRoots();
  }
}
