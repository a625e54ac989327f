/*
 * Counts the fields of a class that were declared elsewhere by iterating
 * ClassMembers.attributeFields and skipping those whose containing class is the measured class.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;

/**
 * @fsq.category class
 * @fsq.longName Number of Attributes Inherited
 */
class NumAttributesInheritedCalculator implements ClassMeasure {
	@Override
	public void measure(@NotNull final PsiClass aClass, @NotNull final RunContext context, @NotNull final Measurement out) {
		if (!ClassTraits.isMeasuredClass(aClass)) {
			return;
		}
		int numInherited = 0;
		for (final PsiField field : ClassMembers.attributeFields(aClass)) {
			// equals is called on aClass, so a null containing class counts as inherited instead
			// of throwing; if attributeFields yields own x and foreign y and z, the result is 2.
			if (!(aClass.equals(field.getContainingClass()))) {
				++numInherited;
			}
		}
		out.value(numInherited);
	}
}
