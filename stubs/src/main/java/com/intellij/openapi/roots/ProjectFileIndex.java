/*
 * Stand-in for the platform interface com.intellij.openapi.roots.ProjectFileIndex, for running the
 * plug-in without the IDE. The stand-in's implementation is the project's standin.ProjectModel: it
 * answers from the modules, source and test roots and excluded folders of the project folder.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where a file lies in a project: content, sources, tests, excluded folders, modules.
 */
public interface ProjectFileIndex {

  static @NotNull ProjectFileIndex getInstance(@NotNull Project project) {
    return project.getService(ProjectFileIndex.class);
  }

  /** Whether the file lies in a module's folder and not in an excluded folder. */
  boolean isInContent(@NotNull VirtualFile file);

  /** Whether the file lies in an excluded folder. */
  boolean isExcluded(@NotNull VirtualFile file);

  /** Whether the file lies under a source or test root, or in library sources. */
  boolean isInSource(@NotNull VirtualFile file);

  /** Whether the file lies under a source or test root. */
  boolean isInSourceContent(@NotNull VirtualFile file);

  /** Whether the file lies under a test root. */
  boolean isInTestSourceContent(@NotNull VirtualFile file);

  /** Whether the file lies under a root of generated sources. */
  boolean isInGeneratedSources(@NotNull VirtualFile file);

  /** Whether the file belongs to a library (here: the JDK). */
  boolean isInLibrary(@NotNull VirtualFile file);

  /** The module whose content holds the file, or null. */
  @Nullable Module getModuleForFile(@NotNull VirtualFile file);

  /** The source or test root holding the file, or null. */
  @Nullable VirtualFile getSourceRootForFile(@NotNull VirtualFile file);

  /** The module folder holding the file, or null. */
  @Nullable VirtualFile getContentRootForFile(@NotNull VirtualFile file);

  /** Visits the files and folders of the content until the iterator returns false. */
  boolean iterateContent(@NotNull ContentIterator processor);

  /** Visits the content files and folders under the folder until the iterator returns false. */
  boolean iterateContentUnderDirectory(@NotNull VirtualFile directory, @NotNull ContentIterator processor);
}
