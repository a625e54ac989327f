/*
 * Stand-in (shadow) for the IntelliJ platform's FileType, for running the plug-in without the IDE.
 * kotlin-compiler's copy lacks getDefaultExtension(); this one keeps every member of that copy and
 * adds it as a default method, so the jar's own file types keep working.
 */
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A kind of file: its name, description, default extension, icon and whether it is binary.
 */
public interface FileType {

  FileType[] EMPTY_ARRAY = new FileType[0];

  @NotNull @NonNls String getName();

  @NotNull String getDescription();

  /** The extension without the dot; empty for types without one. */
  default @NotNull @NonNls String getDefaultExtension() {
    return "";
  }

  @Nullable Icon getIcon();

  boolean isBinary();

  default @Nullable @NonNls String getCharset(@NotNull VirtualFile file, byte @NotNull [] content) {
    return null;
  }
}
