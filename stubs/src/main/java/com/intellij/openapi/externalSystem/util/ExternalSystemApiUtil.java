/*
 * Stand-in for the platform class com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil,
 * for running the plug-in without the IDE: a system's settings come from its registered manager.
 */
package com.intellij.openapi.externalSystem.util;

import com.intellij.openapi.externalSystem.ExternalSystemManager;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * External system helpers.
 */
public final class ExternalSystemApiUtil {
  private ExternalSystemApiUtil() {
  }

  /**
   * The settings of the project for the system.
   *
   * @throws IllegalArgumentException when no manager of that system is registered
   */
  public static @NotNull AbstractExternalSystemSettings getSettings(@NotNull Project project, @NotNull ProjectSystemId systemId) {
    for (ExternalSystemManager manager : ExternalSystemManager.EP_NAME.getExtensionList()) {
      if (manager.getSystemId().equals(systemId)) {
        return manager.getSettingsProvider().apply(project);
      }
    }
    throw new IllegalArgumentException("No external system manager for " + systemId);
  }
}
