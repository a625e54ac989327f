/*
 * Stand-in for the platform class com.intellij.psi.impl.search.JavaOverridingMethodsSearcher, for
 * running the plug-in without the IDE: finds the method of an inheritor that overrides a method of
 * one of its superclasses or interfaces, with the signature seen through the inheritor's type
 * arguments. A class that implements an interface method through a method inherited from a
 * superclass which is not itself an inheritor of the interface answers with that inherited method.
 */
package com.intellij.psi.impl.search;

import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.util.MethodSignature;
import com.intellij.psi.util.MethodSignatureUtil;
import com.intellij.psi.util.TypeConversionUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds overriding methods.
 */
public final class JavaOverridingMethodsSearcher {
  private JavaOverridingMethodsSearcher() {
  }

  /**
   * The method of the inheritor (its own, or one it inherits) that overrides the method, or null.
   */
  public static @Nullable PsiMethod findOverridingMethod(@NotNull PsiClass inheritor, @NotNull PsiMethod method,
      @NotNull PsiClass methodContainingClass) {
    if (method.isConstructor() || method.hasModifierProperty(PsiModifier.STATIC)
        || method.hasModifierProperty(PsiModifier.PRIVATE)) {
      return null;
    }
    PsiSubstitutor substitutor = TypeConversionUtil.getMaybeSuperClassSubstitutor(methodContainingClass, inheritor,
        PsiSubstitutor.EMPTY);
    if (substitutor == null) {
      return null;
    }
    MethodSignature signature = method.getSignature(substitutor);
    PsiMethod found = MethodSignatureUtil.findMethodBySuperSignature(inheritor, signature, false);
    if (found != null && found != method && canOverride(found, method)) {
      return found;
    }
    if (methodContainingClass.isInterface() && !inheritor.isInterface()) {
      PsiMethod inherited = MethodSignatureUtil.findMethodBySuperSignature(inheritor, signature, true);
      PsiClass owner = inherited == null ? null : inherited.getContainingClass();
      if (owner != null && inherited != method && !inherited.hasModifierProperty(PsiModifier.ABSTRACT)
          && !owner.isInterface() && !owner.isInheritor(methodContainingClass, true) && canOverride(inherited, method)) {
        return inherited;
      }
    }
    return null;
  }

  /**
   * Whether the candidate may override the method: not static, and in the method's package when
   * the method is package-private.
   */
  private static boolean canOverride(PsiMethod candidate, PsiMethod method) {
    if (candidate.hasModifierProperty(PsiModifier.STATIC)) {
      return false;
    }
    if (method.hasModifierProperty(PsiModifier.PACKAGE_LOCAL)) {
      return JavaPsiFacade.getInstance(method.getProject()).arePackagesTheSame(candidate, method);
    }
    return true;
  }
}
