/*
 * Reports how many fields a class declares, taken as the length of getFields(); classes failing
 * ClassTraits.isMeasuredClass record nothing.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassTraits;

/**
 * @fsq.category class
 * @fsq.longName Number of Attributes Added
 */
class NumAttributesAddedCalculator implements ClassMeasure {
	@Override
	public void measure(@NotNull final PsiClass aClass, @NotNull final RunContext context, @NotNull final Measurement out) {
		if (!ClassTraits.isMeasuredClass(aClass)) {
			return;
		}
		final PsiField[] fields = aClass.getFields();
		// A measured class with no fields records zero, not nothing.
		out.value(fields.length);
	}
}
