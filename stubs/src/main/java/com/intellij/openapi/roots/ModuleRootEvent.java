/*
 * Stand-in for the platform class com.intellij.openapi.roots.ModuleRootEvent, for running the
 * plug-in without the IDE: the event of a roots change in a project.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;

import java.util.EventObject;

import org.jetbrains.annotations.NotNull;

/**
 * A change of the module roots of a project.
 */
public class ModuleRootEvent extends EventObject {

  public ModuleRootEvent(@NotNull Project project) {
    super(project);
  }
}
