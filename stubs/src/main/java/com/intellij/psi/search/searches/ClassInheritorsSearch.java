/*
 * Stand-in for the platform class com.intellij.psi.search.searches.ClassInheritorsSearch, for
 * running the plug-in without the IDE: the classes of the project that extend or implement a
 * class, from the stand-in's class hierarchy index.
 */
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiClass;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.Query;

import org.jetbrains.annotations.NotNull;

import standin.ClassHierarchy;
import standin.ListQuery;

/**
 * Searches the inheritors of a class.
 */
public final class ClassInheritorsSearch {
  private ClassInheritorsSearch() {
  }

  /**
   * The inheritors of the class in the scope.
   *
   * @param checkDeep        include inheritors of inheritors
   * @param checkInheritance accepted; the index holds resolved inheritance only
   * @param includeAnonymous include anonymous classes
   */
  public static @NotNull Query<PsiClass> search(@NotNull PsiClass aClass, @NotNull SearchScope scope, boolean checkDeep,
      boolean checkInheritance, boolean includeAnonymous) {
    return new ListQuery<>(() -> aClass.getProject().getService(ClassHierarchy.class)
        .inheritors(aClass, scope, checkDeep, includeAnonymous));
  }
}
