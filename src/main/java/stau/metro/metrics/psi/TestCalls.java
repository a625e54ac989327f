/*
 * Knows the calls that tests make: assertions and the creation of dynamic tests. Each is screened
 * in two steps. The callee's simple name comes first: a name on the list of assertion names counts
 * at once, while a name that only may be an assertion (any other "assert..." name, "fail",
 * "expect") counts once its resolved target proves to be a method of an assertion class. Targets
 * are named "owner.method": Java methods by their class's qualified name, Kotlin functions by
 * their fully qualified name, so the top-level kotlin.test functions appear with the package
 * "kotlin.test" or, seen from Java, with a facade class such as "kotlin.test.AssertionsKt".
 */
package stau.metro.metrics.psi;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Assertion and dynamic-test calls of JUnit 3 to 5, Hamcrest, AssertJ and kotlin.test.
 */
public final class TestCalls {

  /** The assertion names of JUnit 4 and 5 (and of the libraries that share them). */
  private static final @NonNls Set<String> ASSERTION_NAMES = Set.of(
      "assertArrayEquals", "assertEquals", "assertNotEquals", "assertTrue", "assertFalse",
      "assertNull", "assertNotNull", "assertSame", "assertNotSame", "assertThat", "assertThrows",
      "assertThrowsExactly", "assertDoesNotThrow", "assertAll", "assertIterableEquals",
      "assertLinesMatch", "assertTimeout", "assertTimeoutPreemptively", "assertInstanceOf");

  /** Classes whose assertion-named methods are assertions. */
  private static final @NonNls Set<String> ASSERTION_CLASSES = Set.of(
      "org.junit.Assert", "org.junit.jupiter.api.Assertions", "junit.framework.Assert",
      "junit.framework.TestCase", "org.hamcrest.MatcherAssert", "org.assertj.core.api.Assertions");

  private static final @NonNls String KOTLIN_TEST = "kotlin.test";

  private static final @NonNls String DYNAMIC_TEST = "dynamicTest";

  private static final @NonNls String DYNAMIC_TEST_METHOD = "org.junit.jupiter.api.DynamicTest." + DYNAMIC_TEST;

  private TestCalls() {
  }

  /** Whether a call of this simple name is an assertion whatever it resolves to. */
  public static boolean isAssertionName(@NotNull String name) {
    return ASSERTION_NAMES.contains(name);
  }

  /** Whether a call of this simple name is an assertion if its target is an assertion method. */
  public static boolean mayBeAssertion(@NotNull String name) {
    return name.startsWith("assert") || name.equals("fail") || name.equals("expect");
  }

  /** Whether the method of this qualified name ({@code owner.method}) is an assertion. */
  public static boolean isAssertionMethod(@NotNull String qualifiedName) {
    int dot = qualifiedName.lastIndexOf('.');
    if (dot <= 0) {
      return false;
    }
    String owner = qualifiedName.substring(0, dot);
    String name = qualifiedName.substring(dot + 1);
    return (isAssertionName(name) || mayBeAssertion(name))
        && (ASSERTION_CLASSES.contains(owner) || isKotlinTest(owner));
  }

  /** Whether a call of this simple name may create a dynamic test. */
  public static boolean mayBeDynamicTest(@NotNull String name) {
    return name.equals(DYNAMIC_TEST);
  }

  /** Whether the method of this qualified name creates a dynamic test. */
  public static boolean isDynamicTestMethod(@NotNull String qualifiedName) {
    return qualifiedName.equals(DYNAMIC_TEST_METHOD);
  }

  /**
   * The name of a method as {@code owner.method} with its class's qualified name, or
   * {@code null} when its class has none.
   */
  public static @Nullable String qualifiedName(@NotNull PsiMethod method) {
    PsiClass owner = method.getContainingClass();
    String ownerName = owner == null ? null : owner.getQualifiedName();
    return ownerName == null ? null : ownerName + "." + method.getName();
  }

  /** The kotlin.test package, or one of its file facade classes as Java sees them. */
  private static boolean isKotlinTest(String owner) {
    if (owner.equals(KOTLIN_TEST)) {
      return true;
    }
    String facade = owner.startsWith(KOTLIN_TEST + ".") ? owner.substring(KOTLIN_TEST.length() + 1) : "";
    return facade.endsWith("Kt") && facade.indexOf('.') < 0;
  }
}
