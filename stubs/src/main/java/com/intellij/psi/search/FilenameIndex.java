/*
 * Stand-in for the platform class com.intellij.psi.search.FilenameIndex, for running the plug-in
 * without the IDE: the files of the project's content by extension, filtered by the scope.
 */
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import standin.ProjectModel;

/**
 * Finds files by name.
 */
public final class FilenameIndex {
  private FilenameIndex() {
  }

  /**
   * The content files with the extension (without the dot) that lie in the scope.
   */
  public static @NotNull Collection<VirtualFile> getAllFilesByExt(@NotNull Project project, @NotNull String extension,
      @NotNull GlobalSearchScope scope) {
    return ProjectModel.of(project).contentFiles().stream()
        .filter(file -> extension.equals(file.getExtension()) && scope.contains(file))
        .toList();
  }
}
