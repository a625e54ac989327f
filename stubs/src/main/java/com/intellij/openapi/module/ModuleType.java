/*
 * Stand-in for the platform class com.intellij.openapi.module.ModuleType, for running the plug-in
 * without the IDE. Every stand-in module is a Java module, shown with the module icon of AllIcons.
 */
package com.intellij.openapi.module;

import com.intellij.icons.AllIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * The kind of a module.
 */
public class ModuleType {
  private static final ModuleType JAVA = new ModuleType();

  private ModuleType() {
  }

  /**
   * The module's kind: Java for every stand-in module.
   */
  public static @NotNull ModuleType get(@NotNull Module module) {
    return JAVA;
  }

  public @NotNull Icon getIcon() {
    return AllIcons.Nodes.Module;
  }
}
