/*
 * Counts the operations a class adds: declared methods that are neither constructors nor abstract
 * and that are private, static, or lack a concrete super method according to
 * MethodTraits.hasConcreteSuperMethod.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.MethodTraits;

/**
 * @fsq.category class
 * @fsq.longName Number of Operations Added
 */
class NumOperationsAddedCalculator implements ClassMeasure {
	@Override
	public void measure(@NotNull final PsiClass aClass, @NotNull final RunContext context, @NotNull final Measurement out) {
		if (!ClassTraits.isMeasuredClass(aClass)) {
			return;
		}
		final PsiMethod[] methods = ClassMembers.declaredMethods(aClass);
		int numAddedMethods = 0;
		for (final PsiMethod method : methods) {
			// Private and static methods count regardless of super methods, since Java never lets
			// them override; a private helper, a static factory, a new public method and an
			// override of a concrete inherited method give 3.
			if (!method.isConstructor() && !method.hasModifierProperty(PsiModifier.ABSTRACT) &&
					(method.hasModifierProperty(PsiModifier.PRIVATE) || method.hasModifierProperty(PsiModifier.STATIC) ||
							!MethodTraits.hasConcreteSuperMethod(method))) {
				++numAddedMethods;
			}
		}
		out.value(numAddedMethods);
	}
}
