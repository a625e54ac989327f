/*
 * Feeds a per-method ratio: each non-abstract method adds one row, its body's cognitive complexity
 * to the numerator and 1 to the denominator. For example, methods of complexity 3 and 5 add 8 to
 * the numerator and 2 to the denominator.
 */
package stau.metro.metrics.aggregate;

import com.intellij.psi.JavaRecursiveElementVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.complexity.CognitiveComplexity;
import stau.metro.metrics.psi.MethodTraits;

/**
 * Counts every (non-abstract) method as a row and adds its cognitive complexity.
 */
public final class AverageCognitiveComplexityCalculator extends RowRatioAccumulator {
	public AverageCognitiveComplexityCalculator(Metric metric) {
		super(metric);
	}

	@Override
	protected PsiElementVisitor createVisitor() {
		return new JavaRecursiveElementVisitor() {
			@Override
			public void visitMethod(@NotNull PsiMethod method) {
				// The abstract check comes before addRows, so abstract methods add to neither the
				// rows nor the two sums.
				if (MethodTraits.isAbstract(method)) return;
				ratios.addRows(method);
				ratios.addNumerator(method, CognitiveComplexity.calculate(method.getBody()));
				ratios.addDenominator(method, 1);
			}
		};
	}
}
