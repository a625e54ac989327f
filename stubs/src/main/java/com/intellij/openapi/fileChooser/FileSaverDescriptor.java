/*
 * Stand-in for the platform class com.intellij.openapi.fileChooser.FileSaverDescriptor, for running
 * the plug-in without the IDE. The settings of a save dialog: title and the offered file
 * extensions, described by the description.
 */
package com.intellij.openapi.fileChooser;

import org.jetbrains.annotations.NotNull;

/** The settings of a save dialog. */
public class FileSaverDescriptor extends FileChooserDescriptor {

  /** A save dialog titled {@code title} offering files ending in {@code extensions} (without dot), if any are given. */
  public FileSaverDescriptor(@NotNull String title, @NotNull String description, String @NotNull ... extensions) {
    super(true, false);
    withTitle(title);
    if (extensions.length > 0) {
      withExtensionFilter(description, extensions);
    }
  }
}
