/*
 * Answers what kind of class a PsiClass is for the metrics: measured at class or at interface
 * level, unnamed (no qualified name, so no row of its own), anonymous or local, compiled, abstract.
 * Walking visitors also hand type parameters to visitClass, and annotation types are interfaces
 * in PSI; the tests here account for both, so callers need no checks of their own.
 */
package stau.metro.metrics.psi;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCompiledElement;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.util.PsiUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class kinds as the metrics tell them apart.
 */
public final class ClassTraits {

  private ClassTraits() {
  }

  /**
   * Whether the class gets class-level values: anything but an interface or an annotation type.
   * Enums and records are measured classes.
   */
  public static boolean isMeasuredClass(@NotNull PsiClass aClass) {
    return !aClass.isInterface() && !aClass.isAnnotationType() && !(aClass instanceof PsiTypeParameter);
  }

  /** Whether the class gets interface-level values: an interface that is no annotation type. */
  public static boolean isMeasuredInterface(@NotNull PsiClass aClass) {
    return aClass.isInterface() && !aClass.isAnnotationType();
  }

  /**
   * Whether the class has no qualified name: anonymous and local classes, classes nested in them,
   * and type parameters. Such a class has no row; its code counts for the named class around it.
   */
  public static boolean isUnnamed(@NotNull PsiClass aClass) {
    return aClass.getQualifiedName() == null;
  }

  /** Whether the class is anonymous or local, or a type parameter. */
  public static boolean isAnonymousOrLocal(@NotNull PsiClass aClass) {
    return aClass instanceof PsiTypeParameter || PsiUtil.isLocalOrAnonymousClass(aClass);
  }

  /** Whether the class comes from a library's class files rather than from source. */
  public static boolean isCompiled(@Nullable PsiClass aClass) {
    return aClass instanceof PsiCompiledElement;
  }

  /**
   * Whether the class is abstract: a class declared {@code abstract}, but never an interface or
   * an enum, whatever modifiers PSI implies for them.
   */
  public static boolean isAbstract(@NotNull PsiClass aClass) {
    return !aClass.isInterface() && !aClass.isEnum() && aClass.hasModifierProperty(PsiModifier.ABSTRACT);
  }

  /** Whether the class has a row of its own, which takes the qualified name as its key. */
  public static boolean hasRow(@NotNull PsiClass aClass) {
    return !isUnnamed(aClass);
  }
}
