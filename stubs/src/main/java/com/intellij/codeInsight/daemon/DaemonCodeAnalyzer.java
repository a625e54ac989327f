/*
 * Stand-in for the platform's DaemonCodeAnalyzer, for running the plug-in without the IDE: the
 * stand-in has no highlighting daemon, so restart only tells the listeners registered with
 * standin.DaemonRestarts (the launcher's editor, which then collects its hints again).
 */
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

import standin.DaemonRestarts;

/**
 * Recomputes what the editors of a project show for their files.
 */
public final class DaemonCodeAnalyzer {

  private final Project project;

  private DaemonCodeAnalyzer(@NotNull Project project) {
    this.project = project;
  }

  @NotNull
  public static DaemonCodeAnalyzer getInstance(@NotNull Project project) {
    return new DaemonCodeAnalyzer(project);
  }

  /** Asks every open editor of the project to recompute its highlighting and hints. */
  public void restart(@NotNull String reason) {
    DaemonRestarts.restarted(project, reason);
  }
}
