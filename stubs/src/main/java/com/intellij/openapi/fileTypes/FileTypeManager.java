/*
 * Stand-in for the platform class com.intellij.openapi.fileTypes.FileTypeManager, for running the
 * plug-in without the IDE: it answers from the core environment's file type registry (which knows
 * the file types kotlin-compiler registers: Java, Kotlin, class files, plain text and a few more).
 */
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The registered file types.
 */
public abstract class FileTypeManager extends FileTypeRegistry {
  private static final FileTypeManager INSTANCE = new FileTypeManager() {
  };

  public static @NotNull FileTypeManager getInstance() {
    return INSTANCE;
  }

  private static FileTypeRegistry core() {
    return FileTypeRegistry.getInstance();
  }

  @Override
  public boolean isFileIgnored(@NotNull VirtualFile file) {
    return core().isFileIgnored(file);
  }

  @Override
  public @NotNull FileType[] getRegisteredFileTypes() {
    return core().getRegisteredFileTypes();
  }

  @Override
  public @NotNull FileType getFileTypeByFile(@NotNull VirtualFile file) {
    return core().getFileTypeByFile(file);
  }

  @Override
  public @NotNull FileType getFileTypeByFileName(@NotNull String fileName) {
    return core().getFileTypeByFileName(fileName);
  }

  @Override
  public @NotNull FileType getFileTypeByExtension(@NotNull String extension) {
    return core().getFileTypeByExtension(extension);
  }

  /**
   * The registered file type of that name, or null.
   */
  @Override
  public @Nullable FileType findFileTypeByName(@NotNull String fileTypeName) {
    return core().findFileTypeByName(fileTypeName);
  }
}
