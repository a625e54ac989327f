/*
 * Stand-in for the platform class com.intellij.openapi.module.ModuleUtilCore, for running the
 * plug-in without the IDE: finds an element's module through the project's file index.
 */
package com.intellij.openapi.module;

import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Module helpers.
 */
public final class ModuleUtilCore {
  private ModuleUtilCore() {
  }

  /**
   * The module whose content holds the element's file or folder, or null.
   */
  public static @Nullable Module findModuleForPsiElement(@NotNull PsiElement element) {
    VirtualFile file;
    if (element instanceof PsiDirectory directory) {
      file = directory.getVirtualFile();
    }
    else {
      PsiFile containing = element.getContainingFile();
      if (containing == null) {
        return null;
      }
      file = containing.getOriginalFile().getVirtualFile();
    }
    return file == null ? null : ProjectFileIndex.getInstance(element.getProject()).getModuleForFile(file);
  }
}
