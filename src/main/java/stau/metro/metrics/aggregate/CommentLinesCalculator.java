/*
 * Adds each file as a row before walking it. During the walk, every comment element found adds its
 * line count to the total, so a file without comments still contributes a row with nothing added.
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
 * Counts every file as a row and adds the lines of each comment element.
 * Files with no comment still register their row.
 */
public final class CommentLinesCalculator extends RowCountAccumulator {
	public CommentLinesCalculator(Metric metric) {
		super(metric);
	}

	@Override
	protected PsiElementVisitor createVisitor() {
		return new PsiWalkingVisitor() {
			@Override
			public void visitFile(@NotNull PsiFile file) {
				counts.addRows(file);
				super.visitFile(file);
			}

			@Override
			public void visitElement(@NotNull PsiElement element) {
				// Recursing first keeps the walk going below every element; the comment check then
				// only decides whether this element's lines are added.
				super.visitElement(element);
				if (element instanceof PsiComment) {
					counts.add(element, LineCounts.countLines(element));
				}
			}
		};
	}
}
