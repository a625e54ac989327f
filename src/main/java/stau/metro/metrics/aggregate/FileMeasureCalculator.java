/*
 * Counts one row per file that the measure admits, and adds the measure's amount only when the
 * selection predicate also accepts the file. The visitor handles the file itself and walks no
 * elements inside it.
 */
package stau.metro.metrics.aggregate;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.metrics.psi.CurrentFileCache;

/**
 * File rows and per-file measures over the project's files, visited through the
 * plain {@link PsiElementVisitor} contract.
 * <p>
 * The measure decides which files get a row, {@code selects} decides which count
 * toward the measure, and the {@link FileMeasure} gives the amount taken from a
 * file.
 */
public final class FileMeasureCalculator extends RowCountAccumulator {
	private final FileMeasure measure;
	private final Predicate<PsiFile> selects;

	public FileMeasureCalculator(Metric metric, FileMeasure measure, Predicate<PsiFile> selects) {
		super(metric);
		this.measure = measure;
		this.selects = selects;
	}

	/** a {@code selects} matching files of the given type, or all files when it is null */
	public static Predicate<PsiFile> ofType(@Nullable FileType fileType) {
		// Compares file types by identity; a null type makes the predicate accept every file.
		return file -> fileType == null || file.getFileType() == fileType;
	}

	@Override
	protected PsiElementVisitor createVisitor() {
		// Only visitFile is overridden, so visiting stops at the file and no child element is
		// walked.
		return new PsiElementVisitor() {
			@Override
			public void visitFile(@NotNull PsiFile file) {
				// Rows depend on the measure alone, so a file the selection rejects still counts
				// as a row with nothing added.
				if (!measure.hasRow(file)) return;
				counts.addRows(file);
				if (selects.test(file)) {
					// The cache is fetched from the run context for each file. With FILES each
					// selected file adds 1, so the total counts the selected files among the rows.
					counts.add(file, measure.amount(file, context.get(CurrentFileCache.INPUT)));
				}
			}
		};
	}
}
