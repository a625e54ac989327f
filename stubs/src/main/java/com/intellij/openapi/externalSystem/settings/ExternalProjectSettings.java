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
  /** The build's path: none, as the stand-in links no build. */
  public @Nullable String getExternalProjectPath() {
    return null;
  }
}
