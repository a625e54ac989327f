/*
 * Stand-in for the platform class com.intellij.openapi.vfs.LocalFileSystem, for running the
 * plug-in without the IDE: the core environment's local file system, which reads the disk on every
 * call, so a refreshing lookup is a plain lookup.
 */
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.local.CoreLocalFileSystem;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The files of the local disk.
 */
public final class LocalFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  private LocalFileSystem() {
  }

  public static @NotNull LocalFileSystem getInstance() {
    return INSTANCE;
  }

  private static CoreLocalFileSystem core() {
    return (CoreLocalFileSystem) VirtualFileManager.getInstance().getFileSystem(StandardFileSystems.FILE_PROTOCOL);
  }

  public @Nullable VirtualFile findFileByNioFile(@NotNull Path file) {
    return core().findFileByNioFile(file);
  }

  public @Nullable VirtualFile refreshAndFindFileByNioFile(@NotNull Path file) {
    return core().findFileByNioFile(file);
  }

  public @Nullable VirtualFile findFileByPath(@NotNull String path) {
    return core().findFileByPath(path);
  }
}
