/*
 * Reports how many classes are nested directly in a class, using the length of getInnerClasses();
 * classes failing ClassTraits.isMeasuredClass record nothing.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassTraits;

/**
 * @fsq.category class
 */
class NumInnerClassesCalculator implements ClassMeasure {
	@Override
	public void measure(@NotNull final PsiClass aClass, @NotNull final RunContext context, @NotNull final Measurement out) {
		if (!ClassTraits.isMeasuredClass(aClass)) {
			return;
		}
		// Only the immediate level is read, so a class nested inside an inner class is not added
		// here.
		final PsiClass[] innerClasses = aClass.getInnerClasses();
		out.value(innerClasses.length);
	}
}
