/*
 * Stand-in for the platform class com.intellij.openapi.fileEditor.OpenFileDescriptor, for running
 * the plug-in without the IDE. A place in a file (a character offset); navigating to it opens the
 * file there through the window's editor (standin.EditorNavigation).
 */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.EditorNavigation;

/** A file and an offset to open it at. */
public class OpenFileDescriptor implements Navigatable {
  private final Project project;
  private final VirtualFile file;
  private final int offset;

  public OpenFileDescriptor(@Nullable Project project, @NotNull VirtualFile file, int offset) {
    this.project = project;
    this.file = file;
    this.offset = offset;
  }

  public @NotNull VirtualFile getFile() {
    return file;
  }

  @Override
  public void navigate(boolean requestFocus) {
    EditorNavigation.open(project, file, offset, requestFocus);
  }

  @Override
  public boolean canNavigate() {
    return file.isValid();
  }

  @Override
  public boolean canNavigateToSource() {
    return canNavigate();
  }

  @Override
  public String toString() {
    return "OpenFileDescriptor(" + file.getPath() + ", " + offset + ")";
  }
}
