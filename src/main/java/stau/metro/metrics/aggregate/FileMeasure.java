/*
 * Each constant gives a rule for whether a file has a row and an amount to take from it. The
 * calculator calls hasRow first and calls amount only for files that have a row and pass its
 * selection.
 */
package stau.metro.metrics.aggregate;

import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.psi.PsiFile;

import stau.metro.metrics.psi.CurrentFileCache;
import stau.metro.metrics.psi.LineCounts;

/**
 * The per-file amount a {@link FileMeasureCalculator} accumulates. The calculator
 * injects the shared {@link CurrentFileCache}, which the definition reads along
 * with the file.
 */
public enum FileMeasure {
	/** all lines */
	LINES,
	/** source lines: all lines minus comment-only lines */
	SOURCE_LINES,
	/** TODO items */
	TODO_ITEMS,
	/** the files themselves */
	FILES;

	/**
	 * Whether a file contributes a row -- {@link #SOURCE_LINES} alone leaves plain
	 * text out.
	 */
	boolean hasRow(PsiFile file) {
		// Every measure except SOURCE_LINES gives every file a row; under SOURCE_LINES a plain
		// text file gets no row and no amount.
		return this != SOURCE_LINES || file.getFileType() != PlainTextFileType.INSTANCE;
	}

	/** The amount the measure takes from a file. */
	int amount(PsiFile file, CurrentFileCache cache) {
		return switch (this) {
			case LINES -> LineCounts.countLines(file);
			// Comment-only lines come from the cache passed in, so a file of 50 lines with 10
			// comment-only lines yields 40.
			case SOURCE_LINES -> LineCounts.countLines(file) - cache.commentOnlyLines(file);
			case TODO_ITEMS -> cache.todoItemsCount(file);
			case FILES -> 1;
		};
	}
}
