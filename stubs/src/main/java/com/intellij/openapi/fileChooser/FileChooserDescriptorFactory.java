/*
 * Stand-in for the platform class com.intellij.openapi.fileChooser.FileChooserDescriptorFactory, for
 * running the plug-in without the IDE. Ready-made file chooser settings.
 */
package com.intellij.openapi.fileChooser;

import org.jetbrains.annotations.NotNull;

/** Creates file chooser settings. */
public final class FileChooserDescriptorFactory {
  private FileChooserDescriptorFactory() {
  }

  /** Choosing one file. */
  public static @NotNull FileChooserDescriptor singleFile() {
    return new FileChooserDescriptor(true, false);
  }
}
