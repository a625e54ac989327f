/*
 * Recognises the parts of JUnit 3 to 5 tests in Java PSI. A test method carries a test annotation,
 * or, JUnit 3 style, is named "test...", is neither private nor protected, returns void and sits
 * in a test case. A test case is a class, not nested, that extends junit.framework.TestCase, or
 * declares or inherits annotated test methods, or holds a nested test class with such methods.
 * Annotations and supertypes are named by their resolved class; when JUnit is not on the
 * project's class path they are named through the file's single-type imports instead. The test
 * count of a method is 0 for no test, 1 for a test, and for a test factory the number of
 * dynamic-test calls in its body, at least 1, as KotlinTests counts Kotlin tests.
 */
package stau.metro.metrics.psi;

import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.PsiTypes;
import com.intellij.psi.impl.source.PsiClassReferenceType;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JUnit test methods, test cases, nested test classes and assertion calls.
 */
public final class JUnitElements {

  /** The annotations that make a method a test, test factories and templates included. */
  private static final @NonNls Set<String> TEST_ANNOTATIONS = Set.of(
      "org.junit.Test", "org.junit.jupiter.api.Test", "org.junit.jupiter.api.RepeatedTest",
      "org.junit.jupiter.params.ParameterizedTest", "org.junit.jupiter.api.TestFactory",
      "org.junit.jupiter.api.TestTemplate", "kotlin.test.Test");

  private static final @NonNls String TEST_FACTORY = "org.junit.jupiter.api.TestFactory";

  private static final @NonNls String NESTED = "org.junit.jupiter.api.Nested";

  private static final @NonNls String TEST_CASE = "junit.framework.TestCase";

  private JUnitElements() {
  }

  /** Whether an annotation of this qualified name marks a test; {@code null} never does. */
  public static boolean isTestAnnotation(@Nullable String qualifiedName) {
    return qualifiedName != null && TEST_ANNOTATIONS.contains(qualifiedName);
  }

  /** Whether an annotation of this qualified name marks a test factory; {@code null} never does. */
  public static boolean isTestFactoryAnnotation(@Nullable String qualifiedName) {
    return TEST_FACTORY.equals(qualifiedName);
  }

  /** Whether the class is a nested test class, whose tests belong to the class around it. */
  public static boolean isNested(@Nullable PsiClass aClass) {
    return aClass != null && aClass.getContainingClass() != null && hasAnnotation(aClass, NESTED::equals);
  }

  /** Whether the method is a test. */
  public static boolean isTestMethod(@NotNull PsiMethod method) {
    if (hasAnnotation(method, JUnitElements::isTestAnnotation)) {
      return true;
    }
    PsiClass owner = method.getContainingClass();
    return owner != null && method.getName().startsWith("test") && !method.isConstructor()
        && !method.hasModifierProperty(PsiModifier.PRIVATE)
        && !method.hasModifierProperty(PsiModifier.PROTECTED)
        && PsiTypes.voidType().equals(method.getReturnType())
        && isTestCase(owner);
  }

  /**
   * Whether the class is a JUnit test case. A nested test class is not one of its own: it is part
   * of the test case around it.
   */
  public static boolean isTestCase(@NotNull PsiClass aClass) {
    if (aClass.isInterface() || aClass.isEnum() || aClass instanceof PsiTypeParameter || isNested(aClass)) {
      return false;
    }
    return extendsTestCase(aClass) || hasAnnotatedTests(aClass);
  }

  /**
   * How many tests the method adds: 0 for no test, 1 for a test, and for a test factory the
   * number of dynamic tests it creates, but at least 1.
   */
  public static int testCount(@NotNull PsiMethod method) {
    if (!isTestMethod(method)) {
      return 0;
    }
    if (!hasAnnotation(method, JUnitElements::isTestFactoryAnnotation)) {
      return 1;
    }
    int[] calls = {0};
    if (method.getBody() != null) {
      PsiTreeWalk.walk(method.getBody(), element -> {
        // Classes inside the factory create tests of their own, if any.
        if (element instanceof PsiClass) {
          return false;
        }
        if (element instanceof PsiMethodCallExpression call && isDynamicTest(call)) {
          calls[0]++;
        }
        return true;
      });
    }
    return Math.max(1, calls[0]);
  }

  /**
   * Whether the call is an assertion: a call of a known assertion name, or of a name that may be
   * one whose target is an assertion method.
   */
  public static boolean isAssertCall(@NotNull PsiMethodCallExpression call) {
    String name = call.getMethodExpression().getReferenceName();
    if (name == null) {
      return false;
    }
    return TestCalls.isAssertionName(name) || TestCalls.mayBeAssertion(name) && calls(call, TestCalls::isAssertionMethod);
  }

  private static boolean isDynamicTest(PsiMethodCallExpression call) {
    String name = call.getMethodExpression().getReferenceName();
    return name != null && TestCalls.mayBeDynamicTest(name) && calls(call, TestCalls::isDynamicTestMethod);
  }

  /** Whether the call's resolved target has a name the predicate accepts. */
  private static boolean calls(PsiMethodCallExpression call, Predicate<String> accepted) {
    PsiMethod target = call.resolveMethod();
    String name = target == null ? null : TestCalls.qualifiedName(target);
    return name != null && accepted.test(name);
  }

  /** Whether the class or one of its superclasses is junit.framework.TestCase. */
  private static boolean extendsTestCase(PsiClass aClass) {
    Set<PsiClass> visited = new HashSet<>();
    for (PsiClass each = aClass; each != null && visited.add(each); each = each.getSuperClass()) {
      for (PsiClassType type : each.getExtendsListTypes()) {
        // A type written in source is named through its reference, so an unresolved TestCase
        // still counts when the file imports it.
        PsiClass resolved = type.resolve();
        String name = resolved != null ? resolved.getQualifiedName()
            : type instanceof PsiClassReferenceType written ? qualifiedName(written.getReference()) : null;
        if (TEST_CASE.equals(name)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Whether the class or a superclass declares a method with a test annotation, or one of its
   * nested test classes does.
   */
  private static boolean hasAnnotatedTests(PsiClass aClass) {
    Set<PsiClass> visited = new HashSet<>();
    for (PsiClass each = aClass; each != null && visited.add(each); each = each.getSuperClass()) {
      for (PsiMethod method : each.getMethods()) {
        if (hasAnnotation(method, JUnitElements::isTestAnnotation)) {
          return true;
        }
      }
    }
    for (PsiClass inner : aClass.getInnerClasses()) {
      if (isNested(inner) && hasAnnotatedTests(inner)) {
        return true;
      }
    }
    return false;
  }

  private static boolean hasAnnotation(PsiElement owner, Predicate<String> accepted) {
    PsiAnnotation[] annotations = switch (owner) {
      case PsiMethod method -> method.getModifierList().getAnnotations();
      case PsiClass aClass -> aClass.getModifierList() == null
          ? PsiAnnotation.EMPTY_ARRAY : aClass.getModifierList().getAnnotations();
      default -> PsiAnnotation.EMPTY_ARRAY;
    };
    for (PsiAnnotation annotation : annotations) {
      PsiJavaCodeReferenceElement reference = annotation.getNameReferenceElement();
      String name = reference == null ? annotation.getQualifiedName() : qualifiedName(reference);
      if (accepted.test(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The qualified name of the class a reference names: resolved, or else as written when
   * qualified, or else through a single-type import of the file.
   */
  private static @Nullable String qualifiedName(PsiJavaCodeReferenceElement reference) {
    if (reference.resolve() instanceof PsiClass resolved) {
      return resolved.getQualifiedName();
    }
    String name = reference.getReferenceName();
    if (name == null || reference.isQualified()) {
      return reference.getQualifiedName();
    }
    PsiFile file = reference.getContainingFile();
    PsiImportList imports = file instanceof PsiJavaFile javaFile ? javaFile.getImportList() : null;
    if (imports != null && imports.findSingleImportStatement(name) instanceof PsiImportStatement imported) {
      return imported.getQualifiedName();
    }
    return name;
  }
}
