/*
 * Stand-in for the platform class com.intellij.openapi.fileChooser.FileChooser, for running the
 * plug-in without the IDE. Lets the user pick a file with JFileChooser (starting at the file to
 * select, else where the last choice was made) and returns it as a local VirtualFile. Without a
 * display nothing is chosen; a file queued in standin.UserAnswers is chosen without asking.
 */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.UserAnswers;

/** Shows file choosers. */
public final class FileChooser {
  private static volatile File lastDirectory;

  private FileChooser() {
  }

  /** Chooses a file over the active window; null when cancelled. */
  public static @Nullable VirtualFile chooseFile(@NotNull FileChooserDescriptor descriptor, @Nullable Project project,
                                                 @Nullable VirtualFile toSelect) {
    return chooseFile(descriptor, KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), project, toSelect);
  }

  /** Chooses a file over {@code parent}; null when cancelled. */
  public static @Nullable VirtualFile chooseFile(@NotNull FileChooserDescriptor descriptor, @Nullable Component parent,
                                                 @Nullable Project project, @Nullable VirtualFile toSelect) {
    Path answer = UserAnswers.nextFile();
    if (answer != null) {
      return VirtualFileManager.getInstance().findFileByNioPath(answer);
    }
    if (GraphicsEnvironment.isHeadless()) {
      return null;
    }
    JFileChooser chooser = newChooser(descriptor, toSelect == null ? null : toSelect.toNioPath());
    if (toSelect != null && !toSelect.isDirectory()) {
      chooser.setSelectedFile(toSelect.toNioPath().toFile());
    }
    if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
      return null;
    }
    File file = chooser.getSelectedFile();
    remember(file.getParentFile());
    return VirtualFileManager.getInstance().findFileByNioPath(file.toPath());
  }

  /** A JFileChooser set up from {@code descriptor}, starting in {@code start} (or the last directory). */
  static @NotNull JFileChooser newChooser(@NotNull FileChooserDescriptor descriptor, @Nullable Path start) {
    File directory = start != null ? start.toFile() : lastDirectory;
    if (directory != null && directory.isFile()) {
      directory = directory.getParentFile();
    }
    JFileChooser chooser = new JFileChooser(directory);
    chooser.setDialogTitle(descriptor.getTitle());
    chooser.setFileSelectionMode(descriptor.isChooseFolders()
        ? descriptor.isChooseFiles() ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY
        : JFileChooser.FILES_ONLY);
    FileFilter filter = descriptor.swingFilter();
    if (filter != null) {
      chooser.setFileFilter(filter);
    }
    return chooser;
  }

  static void remember(@Nullable File directory) {
    if (directory != null) {
      lastDirectory = directory;
    }
  }
}
