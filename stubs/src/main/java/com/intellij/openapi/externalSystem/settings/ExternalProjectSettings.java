/*
 * Stand-in for the platform class com.intellij.openapi.externalSystem.settings.ExternalProjectSettings,
 * for running the plug-in without the IDE: one linked build, by its path.
 */
package com.intellij.openapi.externalSystem.settings;

import org.jetbrains.annotations.Nullable;

/**
 * The settings of one linked build.
 */
public class ExternalProjectSettings {
  private @Nullable String externalProjectPath;

  public @Nullable String getExternalProjectPath() {
    return externalProjectPath;
  }

  public void setExternalProjectPath(@Nullable String externalProjectPath) {
    this.externalProjectPath = externalProjectPath;
  }
}
