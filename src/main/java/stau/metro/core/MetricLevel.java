/*
 * Lists the kinds of element a metric can measure, and pairs each with a name used in exports and
 * the element class it is based on.
 */
package stau.metro.core;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPackage;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/** The level of the elements a metric measures. */
public enum MetricLevel {
  METHOD("Method", PsiMethod.class),
  CLASS("Class", PsiClass.class),
  /**
   * INTERFACE shares PsiClass with CLASS, so the element type alone does not tell these two levels
   * apart.
   */
  INTERFACE("Interface", PsiClass.class),
  PACKAGE("Package", PsiPackage.class),
  /**
   * Written fully qualified because the simple name Module would clash with java.lang.Module.
   */
  MODULE("Module", com.intellij.openapi.module.Module.class),
  FILE_TYPE("FileType", FileType.class),
  PROJECT("Project", Project.class);

  private final @NonNls @NotNull String exportName;
  private final @NotNull Class<?> elementType;

  MetricLevel(@NonNls @NotNull String exportName, @NotNull Class<?> elementType) {
    this.exportName = exportName;
    this.elementType = elementType;
  }

  /** The external name used in exports. */
  public @NonNls @NotNull String exportName() {
    return exportName;
  }

  /** The element type the level is based on. */
  public @NotNull Class<?> elementType() {
    return elementType;
  }
}
