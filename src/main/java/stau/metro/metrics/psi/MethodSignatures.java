/*
 * Builds the text forms of a method signature. The row key joins the owner's key, the method name
 * and the parameter types in their canonical (fully qualified) text, so it is stable and tells
 * overloads apart; HotSpotGroups finds the owner again by cutting the key at a dot or dollar
 * before the parameter list. A named owner is keyed by its qualified name, like its class row;
 * an unnamed one by its enclosing named class, a dollar and its JVM-style suffix. The short form
 * is the name with the parameter types as shown in code.
 */
package stau.metro.metrics.psi;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.ClassUtil;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.StringJoiner;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Method signatures as row keys and as short names.
 */
public final class MethodSignatures {

  private MethodSignatures() {
  }

  /**
   * The row key of a method: {@code owner.name(parameter types)}, e.g.
   * {@code a.B.C.m(java.lang.String, int[])} for a method of the nested class {@code a.B.C}, and
   * {@code a.B$1.run()} for one of the first anonymous class in {@code a.B}.
   *
   * @return the key, or {@code null} when the method has no class with a name to key it under
   */
  public static @Nullable String of(@NotNull PsiMethod method) {
    String owner = ownerKey(method.getContainingClass());
    return owner == null ? null : owner + "." + method.getName() + parameters(method, PsiType::getCanonicalText);
  }

  /** The method name with the parameter types as written in code, e.g. {@code m(String, int[])}. */
  public static @NotNull String shortOf(@NotNull PsiMethod method) {
    return method.getName() + parameters(method, PsiType::getPresentableText);
  }

  private static @Nullable String ownerKey(@Nullable PsiClass owner) {
    if (owner == null) {
      return null;
    }
    String qualifiedName = owner.getQualifiedName();
    if (qualifiedName != null) {
      return qualifiedName;
    }
    // An unnamed class is keyed under the nearest named class around it: its JVM name "a.B$1"
    // keeps the dollar part after the named class's own JVM name "a.B".
    PsiClass named = PsiTreeUtil.getParentOfType(owner, PsiClass.class);
    while (named != null && named.getQualifiedName() == null) {
      named = PsiTreeUtil.getParentOfType(named, PsiClass.class);
    }
    String ownName = ClassUtil.getJVMClassName(owner);
    String namedName = named == null ? null : ClassUtil.getJVMClassName(named);
    if (ownName == null || namedName == null || !ownName.startsWith(namedName + "$")) {
      return null;
    }
    return named.getQualifiedName() + ownName.substring(namedName.length());
  }

  private static String parameters(PsiMethod method, Function<PsiType, String> text) {
    StringJoiner joined = new StringJoiner(", ", "(", ")");
    for (PsiParameter parameter : method.getParameterList().getParameters()) {
      joined.add(text.apply(parameter.getType()));
    }
    return joined.toString();
  }
}
