/*
 * Stand-in for the platform class com.intellij.psi.search.PsiShortNamesCache, for running the
 * plug-in without the IDE: the methods of the project's Java classes (top-level and nested) by
 * name, gathered from the files of the project's content and gathered again when the PSI changes.
 */
package com.intellij.psi.search;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.PsiModificationTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import standin.ProjectModel;

/**
 * Finds declarations of a project by their short name.
 */
public class PsiShortNamesCache {
  private final Project project;
  private long builtAt = -1;
  private Map<String, List<PsiMethod>> methodsByName = Map.of();

  public PsiShortNamesCache(@NotNull Project project) {
    this.project = project;
  }

  public static @NotNull PsiShortNamesCache getInstance(@NotNull Project project) {
    return project.getService(PsiShortNamesCache.class);
  }

  /**
   * The methods with the name whose files lie in the scope.
   */
  public @NotNull PsiMethod[] getMethodsByName(@NotNull String name, @NotNull GlobalSearchScope scope) {
    List<PsiMethod> found = new ArrayList<>();
    for (PsiMethod method : index().getOrDefault(name, List.of())) {
      PsiFile file = method.getContainingFile();
      VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
      if (virtualFile != null && scope.contains(virtualFile)) {
        found.add(method);
      }
    }
    return found.toArray(PsiMethod.EMPTY_ARRAY);
  }

  private synchronized Map<String, List<PsiMethod>> index() {
    long stamp = PsiModificationTracker.getInstance(project).getModificationCount();
    if (stamp != builtAt) {
      Map<String, List<PsiMethod>> index = new HashMap<>();
      PsiManager manager = PsiManager.getInstance(project);
      for (VirtualFile file : ProjectModel.of(project).contentFiles()) {
        ProgressManager.checkCanceled();
        if (!file.getFileType().isBinary() && manager.findFile(file) instanceof PsiJavaFile java) {
          for (PsiClass aClass : java.getClasses()) {
            add(aClass, index);
          }
        }
      }
      methodsByName = index;
      builtAt = stamp;
    }
    return methodsByName;
  }

  private static void add(PsiClass aClass, Map<String, List<PsiMethod>> index) {
    for (PsiMethod method : aClass.getMethods()) {
      index.computeIfAbsent(method.getName(), n -> new ArrayList<>()).add(method);
    }
    for (PsiClass inner : aClass.getInnerClasses()) {
      add(inner, index);
    }
  }
}
