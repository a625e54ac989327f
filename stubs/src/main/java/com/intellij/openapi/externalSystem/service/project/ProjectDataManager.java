/*
 * Stand-in for the platform class
 * com.intellij.openapi.externalSystem.service.project.ProjectDataManager, for running the plug-in
 * without the IDE. Nothing is ever imported here, so no build has data.
 */
package com.intellij.openapi.externalSystem.service.project;

import com.intellij.openapi.externalSystem.model.ExternalProjectInfo;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The imported data of linked builds.
 */
public class ProjectDataManager {
  private static final ProjectDataManager INSTANCE = new ProjectDataManager();

  protected ProjectDataManager() {
  }

  public static @NotNull ProjectDataManager getInstance() {
    return INSTANCE;
  }

  /**
   * The data imported for the linked build: none.
   */
  public @Nullable ExternalProjectInfo getExternalProjectData(@NotNull Project project, @NotNull ProjectSystemId systemId,
      @NotNull String externalProjectPath) {
    return null;
  }
}
