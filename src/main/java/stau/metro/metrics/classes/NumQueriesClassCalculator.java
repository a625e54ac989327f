/*
 * Counts declared methods that return a value, meaning a non-null return type other than void;
 * classes failing ClassTraits.isMeasuredClass record nothing.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypes;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;

/**
 * @fsq.category class
 * @fsq.longName Number of Queries
 */
class NumQueriesClassCalculator implements ClassMeasure {
	@Override
	public void measure(@NotNull final PsiClass aClass, @NotNull final RunContext context, @NotNull final Measurement out) {
		if (!ClassTraits.isMeasuredClass(aClass)) {
			return;
		}
		int numQueries = 0;
		for (final PsiMethod method : ClassMembers.declaredMethods(aClass)) {
			final PsiType returnType = method.getReturnType();
			// The null check drops constructors, whose return type is null, so with two getters, a
			// void setter and a constructor this records 2 while the commands count records 1.
			if (returnType != null && !PsiTypes.voidType().equals(returnType)) {
				++numQueries;
			}
		}
		out.value(numQueries);
	}
}
