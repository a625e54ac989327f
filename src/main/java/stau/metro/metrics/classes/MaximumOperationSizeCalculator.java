/*
 * Reports the largest size among a class's operations by taking the list of sizes from
 * OperationSizes.of and writing its maximum; classes failing ClassTraits.isMeasuredClass get no
 * value.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassTraits;

/**
 * @fsq.category class
 * @fsq.longName Maximum Operation Size
 */
class MaximumOperationSizeCalculator implements ClassMeasure {
	@Override
	public void measure(@NotNull final PsiClass aClass, @NotNull final RunContext context, @NotNull final Measurement out) {
		if (!ClassTraits.isMeasuredClass(aClass)) {
			return;
		}
		final List<Integer> operationSizes = OperationSizes.of(aClass);
		// Collections.max throws on an empty list, so a class with no sizes records nothing rather
		// than zero.
		if (!operationSizes.isEmpty()) {
			out.value(Collections.max(operationSizes));
		}
	}
}
