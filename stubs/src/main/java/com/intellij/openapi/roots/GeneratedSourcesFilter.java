/*
 * Stand-in for the platform class com.intellij.openapi.roots.GeneratedSourcesFilter, for running
 * the plug-in without the IDE. A file counts as generated when a filter registered under the
 * extension point com.intellij.generatedSourcesFilter says so; the stand-in registers none itself.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Tells generated source files apart.
 */
public abstract class GeneratedSourcesFilter {
  public static final ExtensionPointName<GeneratedSourcesFilter> EP_NAME =
      ExtensionPointName.create("com.intellij.generatedSourcesFilter");

  public abstract boolean isGeneratedSource(@NotNull VirtualFile file, @NotNull Project project);

  /**
   * Whether any registered filter takes the file for generated.
   */
  public static boolean isGeneratedSourceByAnyFilter(@NotNull VirtualFile file, @NotNull Project project) {
    for (GeneratedSourcesFilter filter : EP_NAME.getExtensionList()) {
      if (filter.isGeneratedSource(file, project)) {
        return true;
      }
    }
    return false;
  }
}
