/*
 * Stand-in for the platform class com.intellij.openapi.module.ModuleManager, for running the
 * plug-in without the IDE: the modules of the stand-in's project model.
 */
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.ModuleImpl;
import standin.ProjectModel;

/**
 * The modules of a project.
 */
public class ModuleManager {
  private final ProjectModel model;

  public ModuleManager(@NotNull ProjectModel model) {
    this.model = model;
  }

  public static @NotNull ModuleManager getInstance(@NotNull Project project) {
    return project.getService(ModuleManager.class);
  }

  public @NotNull Module[] getModules() {
    return model.getModules().toArray(Module.EMPTY_ARRAY);
  }

  public @Nullable Module findModuleByName(@NotNull String name) {
    for (ModuleImpl module : model.getModules()) {
      if (module.getName().equals(name)) {
        return module;
      }
    }
    return null;
  }
}
