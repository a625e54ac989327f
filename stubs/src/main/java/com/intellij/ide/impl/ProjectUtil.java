/*
 * Stand-in for the platform class com.intellij.ide.impl.ProjectUtil, for running the plug-in without
 * the IDE: opening a directory builds the stand-in's project for it (standin.ProjectModel); an
 * already open project of the same directory is returned as it is.
 */
package com.intellij.ide.impl;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.ProjectModel;

/**
 * Opens projects.
 */
public final class ProjectUtil {
  private static final Logger LOG = Logger.getInstance(ProjectUtil.class);

  private ProjectUtil() {
  }

  /**
   * Opens the directory as a project.
   *
   * @param projectToClose  a project to close first, or null
   * @param forceOpenInNewFrame accepted; the stand-in has no frames to reuse
   * @return the project, or null when the directory cannot be opened
   */
  public static @Nullable Project openOrImport(@NotNull Path path, @Nullable Project projectToClose, boolean forceOpenInNewFrame) {
    Path directory = path.toAbsolutePath().normalize();
    if (!Files.isDirectory(directory)) {
      return null;
    }
    for (ProjectModel model : ProjectModel.openModels()) {
      if (model.getRoot().equals(directory)) {
        return model.getProject();
      }
    }
    if (projectToClose != null) {
      ProjectManager.getInstance().closeAndDispose(projectToClose);
    }
    try {
      return ProjectModel.open(directory);
    }
    catch (RuntimeException e) {
      LOG.warn("Cannot open " + directory, e);
      return null;
    }
  }
}
