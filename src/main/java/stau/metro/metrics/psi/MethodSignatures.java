/*
 * Builds the text forms of a method signature. The row key joins the owner's key, the method name
 * and the parameter types in their canonical (fully qualified) text, so it is stable and tells
 * overloads apart; HotSpotGroups finds the owner again by cutting the key at a dot or dollar
 * before the parameter list. A named owner is keyed by its qualified name, like its class row;
 * an unnamed one by the class around it, a dollar and its number there, as KotlinKeys numbers
 * unnamed Kotlin owners. The short form is the name with the parameter types as shown in code.
 */
package stau.metro.metrics.psi;

import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeParameter;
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
   * {@code a.B$1.run()} for a method of the first anonymous class in {@code a.B}.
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

  /**
   * The key of a method's class: a named class's qualified name, like its class row; an unnamed
   * class's is the key of the class around it, a dollar, its number among the unnamed classes
   * of that class's own code in text order, and a local class's name, as in "a.B$2Local".
   */
  private static @Nullable String ownerKey(@Nullable PsiClass owner) {
    if (owner == null) {
      return null;
    }
    String qualifiedName = owner.getQualifiedName();
    if (qualifiedName != null) {
      return qualifiedName;
    }
    PsiClass container = PsiTreeUtil.getParentOfType(owner, PsiClass.class);
    String containerKey = ownerKey(container);
    if (containerKey == null) {
      return null;
    }
    int[] number = {0};
    boolean[] found = {false};
    PsiTreeWalk.walk(container, element -> {
      if (found[0]) {
        return false;
      }
      if (element == container || !(element instanceof PsiClass nested)) {
        return true;
      }
      // Only unnamed classes are numbered, each within the class around it, so the walk does not
      // enter any nested class.
      if (!(nested instanceof PsiTypeParameter) && nested.getQualifiedName() == null) {
        number[0]++;
        found[0] = nested == owner;
      }
      return false;
    });
    String name = owner instanceof PsiAnonymousClass ? "" : owner.getName();
    return found[0] ? containerKey + "$" + number[0] + (name == null ? "" : name) : null;
  }

  private static String parameters(PsiMethod method, Function<PsiType, String> text) {
    StringJoiner joined = new StringJoiner(", ", "(", ")");
    for (PsiParameter parameter : method.getParameterList().getParameters()) {
      joined.add(text.apply(parameter.getType()));
    }
    return joined.toString();
  }
}
