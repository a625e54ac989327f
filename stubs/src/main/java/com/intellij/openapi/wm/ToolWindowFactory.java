/*
 * Stand-in for the platform interface com.intellij.openapi.wm.ToolWindowFactory, for running the
 * plug-in without the IDE. Sets up a tool window (init when registered, shouldBeAvailable for its
 * first availability) and fills it when it is first shown.
 */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/** Creates the content of a tool window. */
public interface ToolWindowFactory {
  /** Fills {@code toolWindow}; called once, when it is first shown. */
  void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow);

  /** Called once when the tool window is registered, before anything else. */
  default void init(@NotNull ToolWindow toolWindow) {
  }

  /** Whether the tool window is available (has a button) when the project opens. */
  default boolean shouldBeAvailable(@NotNull Project project) {
    return true;
  }
}
