/*
 * Stand-in for the platform class com.intellij.psi.search.searches.DirectClassInheritorsSearch, for
 * running the plug-in without the IDE: the classes of the project that extend or implement a class
 * directly, from the stand-in's class hierarchy index.
 */
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiClass;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.Query;

import org.jetbrains.annotations.NotNull;

import standin.ClassHierarchy;
import standin.ListQuery;

/**
 * Searches the direct inheritors of a class.
 */
public final class DirectClassInheritorsSearch {
  private DirectClassInheritorsSearch() {
  }

  /**
   * The direct inheritors of the class in the scope, with anonymous classes when asked.
   */
  public static @NotNull Query<PsiClass> search(@NotNull PsiClass aClass, @NotNull SearchScope scope, boolean includeAnonymous) {
    return new ListQuery<>(() -> aClass.getProject().getService(ClassHierarchy.class)
        .inheritors(aClass, scope, false, includeAnonymous));
  }
}
