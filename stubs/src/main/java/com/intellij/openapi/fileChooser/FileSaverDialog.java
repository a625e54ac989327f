/*
 * Stand-in for the platform interface com.intellij.openapi.fileChooser.FileSaverDialog, for running
 * the plug-in without the IDE. A save dialog over JFileChooser; replacing an existing file is
 * confirmed first. Without a display nothing is chosen; a file queued in standin.UserAnswers is
 * chosen without asking.
 */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFileWrapper;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.UserAnswers;

/** Asks where to save a file. */
public final class FileSaverDialog {
  private final FileSaverDescriptor descriptor;
  private final Component parent;

  FileSaverDialog(@NotNull FileSaverDescriptor descriptor, @Nullable Component parent) {
    this.descriptor = descriptor;
    this.parent = parent;
  }

  /**
   * Shows the dialog in {@code baseDir} (null: the last or home directory) with
   * {@code fileName} proposed; returns the chosen file, or null when cancelled.
   */
  public @Nullable VirtualFileWrapper save(@Nullable Path baseDir, @Nullable String fileName) {
    Path answer = UserAnswers.nextFile();
    if (answer != null) {
      return new VirtualFileWrapper(answer.toFile());
    }
    if (GraphicsEnvironment.isHeadless()) {
      return null;
    }
    JFileChooser chooser = FileChooser.newChooser(descriptor, baseDir);
    if (fileName != null) {
      chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), fileName));
    }
    while (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
      File file = chooser.getSelectedFile();
      FileChooser.remember(file.getParentFile());
      if (!file.exists() || JOptionPane.showConfirmDialog(parent, file.getName() + " already exists. Replace it?",
          descriptor.getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
        return new VirtualFileWrapper(file);
      }
    }
    return null;
  }
}
