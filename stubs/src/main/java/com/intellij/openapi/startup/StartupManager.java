/*
 * Stand-in for the platform class com.intellij.openapi.startup.StartupManager, for running the
 * plug-in without the IDE. A stand-in project has no startup activities: once it is open, they
 * have passed.
 */
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * The startup state of a project.
 */
public class StartupManager {

  public static @NotNull StartupManager getInstance(@NotNull Project project) {
    return project.getService(StartupManager.class);
  }

  /**
   * Whether the activities after opening have run: always, for an open stand-in project.
   */
  public boolean postStartupActivityPassed() {
    return true;
  }
}
