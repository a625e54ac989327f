/*
 * Feeds a per-method ratio: each non-abstract method adds one row, the cyclomatic complexity of
 * the whole method to the numerator and 1 to the denominator. For example, methods scoring 1 and 4
 * add 5 and 2.
 */
package stau.metro.metrics.aggregate;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.complexity.CyclomaticComplexity;
import stau.metro.metrics.psi.JavaWalkingVisitor;
import stau.metro.metrics.psi.MethodTraits;

/**
 * Counts every (non-abstract) method as a row and adds its cyclomatic complexity.
 */
public final class AverageCyclomaticComplexityCalculator extends RowRatioAccumulator {
	public AverageCyclomaticComplexityCalculator(Metric metric) {
		super(metric);
	}

	@Override
	protected PsiElementVisitor createVisitor() {
		return new JavaWalkingVisitor() {
			@Override
			public void visitMethod(@NotNull PsiMethod method) {
				// Skips abstract methods before any row or sum is added, so they don't lower the
				// average.
				if (MethodTraits.isAbstract(method)) return;
				ratios.addRows(method);
				ratios.addNumerator(method, CyclomaticComplexity.calculate(method));
				ratios.addDenominator(method, 1);
			}
		};
	}
}
