/*
 * Counts inherited operations: members from ClassMembers.memberMethods whose containing class is
 * not the measured class and that MethodTraits.isAbstract does not flag.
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
 * @fsq.longName Number of Operations Inherited
 */
class NumOperationsInheritedCalculator implements ClassMeasure {
	@Override
	public void measure(@NotNull final PsiClass aClass, @NotNull final RunContext context, @NotNull final Measurement out) {
		if (!ClassTraits.isMeasuredClass(aClass)) {
			return;
		}
		int numInherited = 0;
		for (final PsiMethod method : ClassMembers.memberMethods(aClass)) {
			// A method is skipped when it is declared here or is abstract, so inherited concrete
			// m, inherited abstract n and own p give 1.
			if (!(aClass.equals(method.getContainingClass()) || MethodTraits.isAbstract(method))) {
				++numInherited;
			}
		}
		out.value(numInherited);
	}
}
