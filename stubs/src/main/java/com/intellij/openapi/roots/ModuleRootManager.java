/*
 * Stand-in for the platform class com.intellij.openapi.roots.ModuleRootManager, for running the
 * plug-in without the IDE: the source roots and test roots of a stand-in module.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.java.JavaSourceRootType;

import standin.ModuleImpl;
import standin.ProjectModel;

/**
 * The roots of a module.
 */
public class ModuleRootManager {
  private final ModuleImpl module;

  private ModuleRootManager(@NotNull ModuleImpl module) {
    this.module = module;
  }

  public static @NotNull ModuleRootManager getInstance(@NotNull Module module) {
    return new ModuleRootManager((ModuleImpl) module);
  }

  /**
   * The source roots, with the test roots when asked.
   */
  public @NotNull VirtualFile[] getSourceRoots(boolean includingTests) {
    return getSourceRoots(includingTests ? Set.of(JavaSourceRootType.SOURCE, JavaSourceRootType.TEST_SOURCE)
        : Set.of(JavaSourceRootType.SOURCE)).toArray(VirtualFile.EMPTY_ARRAY);
  }

  /**
   * The roots of the given kinds.
   */
  public @NotNull List<VirtualFile> getSourceRoots(@NotNull Set<? extends JavaSourceRootType> rootTypes) {
    List<VirtualFile> roots = new ArrayList<>();
    for (ProjectModel.Root root : module.getRoots()) {
      if (rootTypes.contains(root.test() ? JavaSourceRootType.TEST_SOURCE : JavaSourceRootType.SOURCE)) {
        VirtualFile file = LocalFileSystem.getInstance().findFileByPath(root.path());
        if (file != null) {
          roots.add(file);
        }
      }
    }
    return roots;
  }
}
