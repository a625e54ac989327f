/*
 * Answers what kind of method a PsiMethod is for the metrics. Abstractness comes from the
 * modifier as PSI reports it, implied modifiers included, so bodiless interface and annotation
 * methods are abstract, while native methods, which have no body either, are not; methods of
 * compiled and light classes, whose bodies are never at hand, are judged the same way.
 */
package stau.metro.metrics.psi;

import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;

import org.jetbrains.annotations.NotNull;

/**
 * Method kinds as the metrics tell them apart.
 */
public final class MethodTraits {

  private MethodTraits() {
  }

  /** Whether the method is abstract, and so has no body to measure. */
  public static boolean isAbstract(@NotNull PsiMethod method) {
    return method.hasModifierProperty(PsiModifier.ABSTRACT);
  }

  /** Whether the method is an operation with code: no constructor and not abstract. */
  public static boolean isConcreteMethod(@NotNull PsiMethod method) {
    return !method.isConstructor() && !isAbstract(method);
  }

  /**
   * Whether the method overrides at least one method that is not abstract. Constructors, private
   * and static methods override nothing, so they give {@code false}.
   */
  public static boolean hasConcreteSuperMethod(@NotNull PsiMethod method) {
    if (method.isConstructor()
        || method.hasModifierProperty(PsiModifier.PRIVATE)
        || method.hasModifierProperty(PsiModifier.STATIC)) {
      return false;
    }
    for (PsiMethod superMethod : method.findSuperMethods()) {
      if (!isAbstract(superMethod)) {
        return true;
      }
    }
    return false;
  }
}
