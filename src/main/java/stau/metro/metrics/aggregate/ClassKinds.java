/*
 * Defines each kind as a stateless lambda over a class and the run context. Only LEAF reads the
 * context, where it fetches the project's inheritor map; every other kind works without run input.
 * The structural kinds rest on PSI class queries plus three private helpers.
 */
package stau.metro.metrics.aggregate;

import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.util.PsiTreeUtil;

import stau.metro.metrics.dependency.InheritorMap;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.JUnitElements;
import stau.metro.metrics.psi.TestSources;

/**
 * The class tests behind {@link ClassCountCalculator} kinds, as {@link ClassKind}
 * definitions: {@link #ALL}, the production/test split, and the structural kinds.
 */
public final class ClassKinds {
	/** every class */
	public static final ClassKind ALL = (c, context) -> true;

	/** abstract classes */
	public static final ClassKind ABSTRACT = (c, context) -> ClassTraits.isAbstract(c);

	/** annotation types */
	public static final ClassKind ANNOTATION = (c, context) -> c.isAnnotationType();

	/** anonymous classes */
	public static final ClassKind ANONYMOUS = (c, context) -> c instanceof PsiAnonymousClass;

	/** concrete classes: neither interfaces, enums nor abstract */
	public static final ClassKind CONCRETE = (c, context) -> isConcrete(c);

	/** enum types */
	public static final ClassKind ENUM = (c, context) -> c.isEnum();

	/** interfaces */
	public static final ClassKind INTERFACE = (c, context) -> c.isInterface();

	/** non-interface classes with no direct subclass inside the project */
	public static final ClassKind LEAF = (c, context) -> !c.isInterface()
			&& !context.get(InheritorMap.INPUT).hasDirectSubclass(c);

	/** classes declared in production (non-test) roots */
	public static final ClassKind PRODUCT = (c, context) -> TestSources.isProduction(c);

	/** enums, records, and other non-interface classes whose superclass is Object or unresolved */
	public static final ClassKind ROOT = (c, context) -> isRoot(c);

	/** classes declared in test roots */
	public static final ClassKind TEST = (c, context) -> TestSources.isTest(c);

	/** JUnit test cases */
	public static final ClassKind TEST_CASE = (c, context) -> JUnitElements.isTestCase(c);

	/** classes that are neither interfaces nor nested inside another class */
	public static final ClassKind TOP_LEVEL_CLASS = (c, context) ->
			!c.isInterface() && isTopLevel(c);

	/** interfaces that are not nested inside another class */
	public static final ClassKind TOP_LEVEL_INTERFACE = (c, context) ->
			c.isInterface() && isTopLevel(c);

	private ClassKinds() {
	}

	private static boolean isTopLevel(PsiClass aClass) {
		// The lookup starts above the class itself, so only an enclosing class, such as the one
		// around a local or anonymous class, makes a class non-top-level.
		return PsiTreeUtil.getParentOfType(aClass, PsiClass.class) == null;
	}

	private static boolean isConcrete(PsiClass aClass) {
		// Records pass this test, and annotation types fail because PSI treats them as interfaces.
		// Abstractness here comes from the explicit modifier, not from ClassTraits.isAbstract as
		// ABSTRACT uses.
		return !aClass.isInterface() && !aClass.isEnum()
				&& !aClass.hasModifierProperty(PsiModifier.ABSTRACT);
	}

	private static boolean isRoot(PsiClass aClass) {
		if (aClass.isInterface()) return false;
		// Enums and records count as roots without asking getSuperClass, whose answer for them
		// would be their implicit superclass rather than Object.
		if (aClass.isEnum() || aClass.isRecord()) return true;
		PsiClass superClass = aClass.getSuperClass();
		// A null superclass also counts, so a class whose superclass cannot be resolved is a root,
		// as is one with only an implicit Object parent.
		return superClass == null || "java.lang.Object".equals(superClass.getQualifiedName());
	}
}
