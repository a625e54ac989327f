/*
 * Stand-in for the platform class com.intellij.openapi.project.ProjectManager, for running the
 * plug-in without the IDE: the projects the stand-in opened (standin.ProjectModel), and closing one,
 * which saves its state and disposes it.
 */
package com.intellij.openapi.project;

import org.jetbrains.annotations.NotNull;

import standin.ProjectModel;

/**
 * The open projects.
 */
public class ProjectManager {
  private static final ProjectManager INSTANCE = new ProjectManager();

  protected ProjectManager() {
  }

  public static @NotNull ProjectManager getInstance() {
    return INSTANCE;
  }

  /**
   * The open projects, in opening order.
   */
  public @NotNull Project[] getOpenProjects() {
    return ProjectModel.openModels().stream().map(ProjectModel::getProject).toArray(Project[]::new);
  }

  /**
   * Saves the project's state and disposes it.
   *
   * @return whether the project was open
   */
  public boolean closeAndDispose(@NotNull Project project) {
    for (ProjectModel model : ProjectModel.openModels()) {
      if (model.getProject() == project) {
        model.close();
        return true;
      }
    }
    return false;
  }
}
