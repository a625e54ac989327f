/*
 * Stand-in for the platform class com.intellij.openapi.externalSystem.util.ExternalSystemUtil, for
 * running the plug-in without the IDE. The stand-in cannot import builds: a refresh ends at once
 * with a failure handed to the import's callback.
 */
package com.intellij.openapi.externalSystem.util;

import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Runs imports of linked builds.
 */
public final class ExternalSystemUtil {
  private ExternalSystemUtil() {
  }

  /**
   * Imports the linked build at the path: fails through the callback, nothing imports here.
   */
  public static void refreshProject(@NotNull String externalProjectPath, @NotNull ImportSpecBuilder importSpec) {
    importSpec.fail(new UnsupportedOperationException(
        "The stand-in IDE cannot import " + externalProjectPath + " with " + importSpec.getSystemId().getReadableName()));
  }
}
