/*
 * Shortens a string from the left to fit a pixel or character budget measured by the caller's
 * width function. The dot cuts are tried first so that a whole leading segment is dropped, and
 * single-character cuts are used only when no dot cut fits.
 */
package stau.metro.ui.results;

import java.util.function.ToIntFunction;

import org.jetbrains.annotations.NotNull;

import stau.metro.run.RowKeys;

/**
 * Left-ellipsis fit of a text into a width: the full string when it fits; otherwise the longest
 * suffix cut at a dot before the {@linkplain RowKeys#qualifierStart qualifier} or a parameter list;
 * otherwise the longest suffix cut at any character; the glyph alone as the worst case.
 */
final class LeftEllipsis {

	private static final String ELLIPSIS = "\u2026";

	private LeftEllipsis() {
	}

	/**
	 * The longest reading of {@code text} at most {@code width} wide per {@code widthOf},
	 * {@value #ELLIPSIS}-prefixed where cut.
	 */
	static @NotNull String fit(@NotNull String text, int width, @NotNull ToIntFunction<String> widthOf) {
		if (widthOf.applyAsInt(text) <= width) {
			return text;
		}
		int qualifier = RowKeys.qualifierStart(text);
		int parenthesis = text.indexOf('(');
		// Dot cuts stop at the first of the parameter list and the qualifier start, whichever
		// comes earlier.
		int end = parenthesis >= 0 && parenthesis <= qualifier ? parenthesis : qualifier;
		// Cut at the leftmost dot at which the text fits, never inside the qualifier or a
		// parameter list.
		for (int dot = text.indexOf('.'); dot >= 0 && dot < end; dot = text.indexOf('.', dot + 1)) {
			String cut = ELLIPSIS + text.substring(dot + 1);
			if (widthOf.applyAsInt(cut) <= width) {
				return cut;
			}
		}
		// No dot cut fits: cut at any character.
		for (int start = 1; start < text.length(); start++) {
			String cut = ELLIPSIS + text.substring(start);
			if (widthOf.applyAsInt(cut) <= width) {
				return cut;
			}
		}
		// Reached when even the last single character plus the glyph is too wide.
		return ELLIPSIS;
	}
}
