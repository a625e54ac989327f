/*
 * Relates comment lines to file lines: each file adds a row and its total lines to the
 * denominator, and each comment met in the walk adds its lines to the numerator.
 */
package stau.metro.metrics.aggregate;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.psi.LineCounts;
import stau.metro.metrics.psi.PsiWalkingVisitor;

/**
 * Relates the lines of comments to all lines of each file.
 */
public final class CommentRatioCalculator extends RowRatioAccumulator {
	public CommentRatioCalculator(Metric metric) {
		super(metric);
	}

	@Override
	protected PsiElementVisitor createVisitor() {
		return new PsiWalkingVisitor() {
			@Override
			public void visitFile(@NotNull PsiFile file) {
				ratios.addRows(file);
				super.visitFile(file);
				// Added after the walk, once per file. For example, a file counted as 100 lines
				// holding 20 comment lines adds 20 to the numerator and 100 to the denominator.
				ratios.addDenominator(file, LineCounts.countLines(file));
			}

			@Override
			public void visitElement(@NotNull PsiElement element) {
				super.visitElement(element);
				if (element instanceof PsiComment) {
					ratios.addNumerator(element, LineCounts.countLines(element));
				}
			}
		};
	}
}
