/*
 * Stand-in for the platform class com.intellij.openapi.vfs.VfsUtil, for running the plug-in without
 * the IDE. It extends the jar's VfsUtilCore. The core's local file system keeps no cached state of
 * the disk, so marking files dirty and refreshing them has nothing to do.
 */
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.NotNull;

/**
 * File helpers.
 */
public final class VfsUtil extends VfsUtilCore {
  private VfsUtil() {
  }

  /**
   * Marks the files dirty and refreshes them: the core's file system always reads the disk anew.
   */
  public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, @NotNull VirtualFile... files) {
  }
}
