/*
 * Stand-in for the platform class com.intellij.openapi.fileChooser.FileChooserFactory, for running
 * the plug-in without the IDE. Creates save dialogs over the project's window or a component.
 */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The factory of file dialogs. */
public final class FileChooserFactory {
  private static final FileChooserFactory INSTANCE = new FileChooserFactory();

  private FileChooserFactory() {
  }

  public static @NotNull FileChooserFactory getInstance() {
    return INSTANCE;
  }

  /** A save dialog over the active window. */
  public @NotNull FileSaverDialog createSaveFileDialog(@NotNull FileSaverDescriptor descriptor, @Nullable Project project) {
    return new FileSaverDialog(descriptor, KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
  }

  /** A save dialog over {@code parent}. */
  public @NotNull FileSaverDialog createSaveFileDialog(@NotNull FileSaverDescriptor descriptor, @NotNull Component parent) {
    return new FileSaverDialog(descriptor, parent);
  }
}
