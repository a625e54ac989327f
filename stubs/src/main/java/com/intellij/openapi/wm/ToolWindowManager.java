/*
 * Stand-in for the platform class com.intellij.openapi.wm.ToolWindowManager, for running the
 * plug-in without the IDE. The tool windows of a project, by id (the Registrar registers those of
 * plugin.xml), and balloons for a tool window, which show in the IDE window's status line
 * (standin.StatusLine; printed to stderr without a window).
 */
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Key;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.StatusLine;

/** The tool windows of a project. */
public final class ToolWindowManager {
  private static final Key<ToolWindowManager> KEY = Key.create("standin.ToolWindowManager");
  private final Project project;
  private final Map<String, ToolWindow> toolWindows = new LinkedHashMap<>();

  private ToolWindowManager(@NotNull Project project) {
    this.project = project;
  }

  /** The manager of {@code project}'s tool windows. */
  public static @NotNull ToolWindowManager getInstance(@NotNull Project project) {
    synchronized (KEY) {
      ToolWindowManager manager = project.getUserData(KEY);
      if (manager == null) {
        manager = new ToolWindowManager(project);
        project.putUserData(KEY, manager);
      }
      return manager;
    }
  }

  /** The tool window registered under {@code id}, or null. */
  public @Nullable ToolWindow getToolWindow(@Nullable String id) {
    synchronized (toolWindows) {
      return id == null ? null : toolWindows.get(id);
    }
  }

  /**
   * Registers a tool window built by {@code factory} (the Registrar does this for plugin.xml):
   * the factory's init runs at once, shouldBeAvailable gives the first availability.
   */
  public @NotNull ToolWindow registerToolWindow(@NotNull String id, @NotNull ToolWindowFactory factory) {
    ToolWindow toolWindow = new ToolWindow(project, id, factory);
    synchronized (toolWindows) {
      if (toolWindows.containsKey(id)) {
        throw new IllegalArgumentException("Tool window '" + id + "' is already registered");
      }
      toolWindows.put(id, toolWindow);
    }
    factory.init(toolWindow);
    toolWindow.setAvailable(factory.shouldBeAvailable(project));
    return toolWindow;
  }

  /** Shows {@code htmlBody} as a balloon of the tool window {@code toolWindowId}: in the status line. */
  public void notifyByBalloon(@NotNull String toolWindowId, @NotNull MessageType type, @NotNull String htmlBody) {
    StatusLine.show(project, type, htmlBody);
  }
}
