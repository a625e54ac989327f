/*
 * Counts the declared methods of a class that return void by iterating
 * ClassMembers.declaredMethods; classes failing ClassTraits.isMeasuredClass record nothing.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiTypes;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;

/**
 * @fsq.category class
 * @fsq.longName Number of Commands
 */
class NumCommandsClassCalculator implements ClassMeasure {
	@Override
	public void measure(@NotNull final PsiClass aClass, @NotNull final RunContext context, @NotNull final Measurement out) {
		if (!ClassTraits.isMeasuredClass(aClass)) {
			return;
		}
		int numCommands = 0;
		for (final PsiMethod method : ClassMembers.declaredMethods(aClass)) {
			// Calling equals on voidType() tolerates a null return type, so any constructor in the
			// list, whose return type is null, is not counted.
			if (PsiTypes.voidType().equals(method.getReturnType())) {
				++numCommands;
			}
		}
		out.value(numCommands);
	}
}
