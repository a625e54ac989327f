/*
 * Stand-in for the platform class com.intellij.openapi.roots.ModuleRootManager, for running the
 * plug-in without the IDE: the folder, source roots and test roots of a stand-in module.
 */
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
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

  public @NotNull Module getModule() {
    return module;
  }

  /**
   * The module's folder.
   */
  public @NotNull VirtualFile[] getContentRoots() {
    VirtualFile root = LocalFileSystem.getInstance().findFileByPath(module.getRootPath());
    return root == null ? VirtualFile.EMPTY_ARRAY : new VirtualFile[]{root};
  }

  /**
   * The source roots, with the test roots when asked.
   */
  public @NotNull VirtualFile[] getSourceRoots(boolean includingTests) {
    List<VirtualFile> roots = new ArrayList<>();
    for (ProjectModel.Root root : module.getRoots()) {
      if (includingTests || !root.test()) {
        roots.add(LocalFileSystem.getInstance().findFileByPath(root.path()));
      }
    }
    return roots.stream().filter(Objects::nonNull).toArray(VirtualFile[]::new);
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
