/*
 * Lists the members of a class as the metrics count them. Declared methods are those written in
 * the class, constructors and bodiless methods included; generated ones are left out. A language
 * support decides for the light methods of its language (LanguageSupport.isWritten); without its
 * decision a method is written exactly when it is physical, so the implicit members of records
 * and other members added by the platform count as generated. Member methods and attribute fields
 * add what the class inherits from source classes: non-private members whose class is not
 * compiled, an inherited method only where the class does not override it. Library classes, such
 * as Object, contribute nothing, as in the inheritance factors.
 */
package stau.metro.metrics.psi;

import com.intellij.psi.HierarchicalMethodSignature;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.LanguageSupport;

/**
 * The methods, constructors and fields of a class that the metrics count.
 */
public final class ClassMembers {

  private ClassMembers() {
  }

  /** The methods written in the class itself, constructors included, generated ones left out. */
  public static @NotNull PsiMethod[] declaredMethods(@NotNull PsiClass aClass) {
    return written(aClass.getMethods());
  }

  /** The constructors written in the class itself; an empty array when it declares none. */
  public static @NotNull PsiMethod[] declaredConstructors(@NotNull PsiClass aClass) {
    return written(aClass.getConstructors());
  }

  /**
   * Whether the method is present in the class's methods without being written in source, such
   * as a record's implicit accessor or a member the compiler of another language adds.
   */
  public static boolean isGenerated(@NotNull PsiMethod method) {
    for (LanguageSupport support : LanguageSupport.EXTENSION_POINT_NAME.getExtensionList()) {
      Boolean written = support.isWritten(method);
      if (written != null) {
        return !written;
      }
    }
    return !method.isPhysical();
  }

  /**
   * The operations of the class: its declared methods other than constructors, and the
   * non-private methods it inherits from source classes and does not override.
   */
  public static @NotNull Collection<PsiMethod> memberMethods(@NotNull PsiClass aClass) {
    Set<PsiMethod> methods = new LinkedHashSet<>();
    for (PsiMethod method : declaredMethods(aClass)) {
      if (!method.isConstructor()) {
        methods.add(method);
      }
    }
    // The visible signatures hold one method per signature, the most derived one, so an
    // overridden method is met only through its override.
    for (HierarchicalMethodSignature signature : aClass.getVisibleSignatures()) {
      PsiMethod method = signature.getMethod();
      PsiClass owner = method.getContainingClass();
      if (owner != null && !owner.equals(aClass) && isInherited(method, owner)) {
        methods.add(method);
      }
    }
    return methods;
  }

  /**
   * The attributes of the class: its own fields and the non-private fields it inherits from
   * source classes.
   */
  public static @NotNull Collection<PsiField> attributeFields(@NotNull PsiClass aClass) {
    List<PsiField> fields = new ArrayList<>(List.of(aClass.getFields()));
    for (PsiField field : aClass.getAllFields()) {
      PsiClass owner = field.getContainingClass();
      if (owner != null && !owner.equals(aClass) && !ClassTraits.isCompiled(owner)
          && !field.hasModifierProperty(PsiModifier.PRIVATE)) {
        fields.add(field);
      }
    }
    return fields;
  }

  private static boolean isInherited(PsiMethod method, PsiClass owner) {
    // Static methods of interfaces are not inherited in Java.
    return !method.isConstructor()
        && !method.hasModifierProperty(PsiModifier.PRIVATE)
        && !(owner.isInterface() && method.hasModifierProperty(PsiModifier.STATIC))
        && !ClassTraits.isCompiled(owner)
        && !isGenerated(method);
  }

  private static PsiMethod[] written(PsiMethod[] methods) {
    List<PsiMethod> written = new ArrayList<>(methods.length);
    for (PsiMethod method : methods) {
      if (!isGenerated(method)) {
        written.add(method);
      }
    }
    return written.toArray(PsiMethod.EMPTY_ARRAY);
  }
}
