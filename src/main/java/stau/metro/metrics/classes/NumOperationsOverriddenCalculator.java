/*
 * Counts overriding operations: declared methods that MethodTraits.isConcreteMethod accepts and
 * that also have a concrete super method according to hasConcreteSuperMethod.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.MethodTraits;

/**
 * @fsq.category class
 * @fsq.longName Number of Methods Overridden
 */
class NumOperationsOverriddenCalculator implements ClassMeasure {
	@Override
	public void measure(@NotNull final PsiClass aClass, @NotNull final RunContext context, @NotNull final Measurement out) {
		if (!ClassTraits.isMeasuredClass(aClass)) {
			return;
		}
		final PsiMethod[] methods = ClassMembers.declaredMethods(aClass);
		int numOverriddenMethods = 0;
		for (final PsiMethod method : methods) {
			// Both checks must pass, and && skips the super lookup for any method that fails
			// isConcreteMethod; a concrete method whose super methods hasConcreteSuperMethod
			// rejects is left out.
			if (MethodTraits.isConcreteMethod(method) && MethodTraits.hasConcreteSuperMethod(method)) {
				++numOverriddenMethods;
			}
		}
		out.value(numOverriddenMethods);
	}
}
