/*
 * Reports how many constructors a class declares as the length of
 * ClassMembers.declaredConstructors; classes failing ClassTraits.isMeasuredClass record nothing.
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

/**
 * @fsq.category class
 * @fsq.longName Number of Constructors
 */
class NumConstructorsCalculator implements ClassMeasure {
	@Override
	public void measure(@NotNull final PsiClass aClass, @NotNull final RunContext context, @NotNull final Measurement out) {
		if (!ClassTraits.isMeasuredClass(aClass)) {
			return;
		}
		final PsiMethod[] constructors = ClassMembers.declaredConstructors(aClass);
		// An empty array records zero rather than leaving the value unset.
		out.value(constructors.length);
	}
}
