/*
 * Stand-in for the platform class com.intellij.openapi.vfs.VirtualFileWrapper, for running the
 * plug-in without the IDE. A local file chosen in a save dialog, which may not exist yet.
 */
package com.intellij.openapi.vfs;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/** A file that may not exist yet. */
public final class VirtualFileWrapper {
  private final File file;

  public VirtualFileWrapper(@NotNull File file) {
    this.file = file;
  }

  public @NotNull File getFile() {
    return file;
  }
}
