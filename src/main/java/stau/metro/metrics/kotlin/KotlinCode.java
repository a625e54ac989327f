/*
 * Gathers the source a metric is measured over and answers both tree questions (skipping,
 * boundaries) and line questions about it. A non-initialization row is its own only root, and
 * every count is delegated to LineCounts, KotlinComments or the cache on that element. In the
 * pieces form there can be several roots, and counts are derived instead. lineMarks walks every
 * root's leaves with one forward-only Cursor over the file text, setting per-line bits in a code
 * set and a comment set. Line counts are then unions and differences of those sets, while comment
 * and doc counts are summed per comment element.
 */
package stau.metro.metrics.kotlin;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiWhiteSpace;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.kdoc.psi.api.KDoc;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtElement;
import org.jetbrains.kotlin.psi.KtFile;
import org.jetbrains.kotlin.psi.KtProperty;

import stau.metro.metrics.psi.CurrentFileCache;
import stau.metro.metrics.psi.LineCounts;

/**
 * The source code a metric is computed from: either the row element itself, or a set of
 * roots - for an initialization row its initialization pieces (property initializers and
 * delegates, and the other pieces whole), for a file class its top-level code.
 * <p>
 * In initialization code, member methods are skipped. The tree-based metrics visit the
 * roots and stop at the boundaries of the pieces; the line-based metrics mark the lines
 * holding code and comment tokens of the roots and count them.
 */
final class KotlinCode {

    /**
     * In the pieces form the row is used only to reach the file text; otherwise all counts are
     * taken on it directly.
     */
    private final PsiElement row;
    private final List<PsiElement> roots;
    /**
     * Elements at which nesting climbs stop: the row itself, each initialization piece, or each
     * top-level root.
     */
    private final Set<PsiElement> boundaries;
    private final boolean initialization;
    /**
     * Selects line marking over the roots instead of whole-element counting on the row.
     */
    private final boolean pieces;

    private KotlinCode(PsiElement row, List<PsiElement> roots, Set<PsiElement> boundaries,
                       boolean initialization, boolean pieces) {
        this.row = row;
        this.roots = roots;
        this.boundaries = boundaries;
        this.initialization = initialization;
        this.pieces = pieces;
    }

    static @NotNull KotlinCode of(@NotNull PsiElement row) {
        if (!KotlinRows.isInitRow(row)) {
            return new KotlinCode(row, List.of(row), Set.of(row), false, false);
        }
        // A property piece contributes only its initializer and delegate as roots, so `val a = 1`
        // yields the root `1`; the property itself still becomes a boundary, and a property with
        // neither part adds no root.
        List<PsiElement> roots = new ArrayList<>();
        Set<PsiElement> boundaries = new HashSet<>();
        for (KtElement piece : KotlinRows.initializationOf((KtClassOrObject) row)) {
            boundaries.add(piece);
            if (piece instanceof KtProperty property) {
                addRoot(roots, property.getInitializer());
                addRoot(roots, property.getDelegate());
            } else {
                roots.add(piece);
            }
        }
        // lineMarks needs the roots in ascending text order because its cursor never moves back;
        // copyOf freezes the order initializationOf gave.
        return new KotlinCode(row, List.copyOf(roots), boundaries, true, true);
    }

    /**
     * Top-level code of a file, seen as the file class
     */
    static @NotNull KotlinCode ofFileClass(@NotNull KtFile file) {
        List<PsiElement> roots = List.copyOf(KotlinRows.topLevelCode(file));
        // Roots double as boundaries, so nesting climbs from top-level code stop at each root.
        return new KotlinCode(file, roots, Set.copyOf(roots), false, true);
    }

    private static void addRoot(List<PsiElement> roots, @Nullable PsiElement root) {
        if (root != null) {
            roots.add(root);
        }
    }

    @NotNull List<PsiElement> roots() {
        return roots;
    }

    /**
     * Whether this is the initialization code of a class or object
     */
    boolean isInitialization() {
        return initialization;
    }

    /**
     * Visits each root with the given visitor; visitors check {@link #skips} themselves
     */
    void accept(@NotNull PsiElementVisitor visitor) {
        for (PsiElement root : roots) {
            root.accept(visitor);
        }
    }

    /**
     * Whether the element is a member method inside initialization code, which is not
     * part of this code
     */
    boolean skips(@NotNull PsiElement element) {
        // Outside initialization code nothing is ever skipped.
        return initialization && KotlinRows.isMemberMethod(element);
    }

    /**
     * Whether the element is one of the pieces this code is made of
     */
    boolean isBoundary(@Nullable PsiElement element) {
        // The null check lets callers pass getParent results, which become null above the file.
        return element != null && boundaries.contains(element);
    }

    int lines() {
        if (!pieces) {
            return LineCounts.countLines(row);
        }
        // Union of code and comment lines, so a line such as `x = 1 // note` counts once.
        Lines lines = lineMarks();
        BitSet all = (BitSet) lines.code.clone();
        all.or(lines.comments);
        return all.cardinality();
    }

    int commentOnlyLines() {
        if (!pieces) {
            return LineCounts.countCommentOnlyLines(row);
        }
        Lines lines = lineMarks();
        // Comment lines holding no code character: `// note` alone counts, `x = 1 // note` does
        // not.
        BitSet only = (BitSet) lines.comments.clone();
        only.andNot(lines.code);
        return only.cardinality();
    }

    int commentLines() {
        // In the pieces form this is summed per comment element by LineCounts rather than read
        // from the bit sets.
        return pieces ? lineMarks().commentLines : LineCounts.countCommentLines(row);
    }

    int docLines() {
        return pieces ? lineMarks().docLines : KotlinComments.docLines(row);
    }

    int todoItems(@NotNull CurrentFileCache cache) {
        if (!pieces) {
            return cache.todoItemsCount(row);
        }
        // A one-element array lets the anonymous visitor update the running total.
        int[] count = {0};
        for (PsiElement root : roots) {
            // The root's count includes items inside skipped member methods, so the walk subtracts
            // each skipped element's count and does not descend into it; a root with 3 items, 1 of
            // them in a member method, gives 2.
            count[0] += cache.todoItemsCount(root);
            root.accept(new PsiRecursiveElementWalkingVisitor() {
                @Override
                public void visitElement(@NotNull PsiElement element) {
                    if (skips(element)) {
                        count[0] -= cache.todoItemsCount(element);
                    } else {
                        super.visitElement(element);
                    }
                }
            });
        }
        return count[0];
    }

    /**
     * The lines holding code and comment tokens, with the comment and doc line counts
     */
    private record Lines(BitSet code, BitSet comments, int commentLines, int docLines) {
    }

    /**
     * Recomputed on every call; each count method runs its own walk.
     */
    private Lines lineMarks() {
        BitSet code = new BitSet();
        BitSet comments = new BitSet();
        int[] commentLines = {0};
        int[] docLines = {0};
        // No roots gives all zeros and avoids getFirst on an empty list.
        if (roots.isEmpty()) {
            return new Lines(code, comments, 0, 0);
        }
        Cursor cursor = new Cursor(row.getContainingFile().getViewProvider().getContents(),
            roots.getFirst().getTextRange().getStartOffset());
        for (PsiElement root : roots) {
            root.accept(new PsiRecursiveElementWalkingVisitor() {
                @Override
                public void visitElement(@NotNull PsiElement element) {
                    if (skips(element)) {
                        return;
                    }
                    TextRange range = element.getTextRange();
                    // A comment is marked as one range and not descended into, so tokens inside
                    // KDoc never mark code lines.
                    if (element instanceof PsiComment comment) {
                        cursor.mark(range, comments);
                        int lines = LineCounts.countLines(comment);
                        commentLines[0] += lines;
                        if (comment instanceof KDoc) {
                            docLines[0] += lines;
                        }
                    } else if (element.getFirstChild() == null) {
                        // Whitespace leaves only advance the cursor; every other leaf marks code
                        // lines.
                        cursor.mark(range, element instanceof PsiWhiteSpace ? null : code);
                    } else {
                        super.visitElement(element);
                    }
                }
            });
        }
        return new Lines(code, comments, commentLines[0], docLines[0]);
    }

    /**
     * Walks the file text forward and marks the lines that hold non-blank characters of
     * the given ranges
     */
    private static final class Cursor {

        private final CharSequence text;
        private int offset;
        private int line = 0;

        Cursor(CharSequence text, int offset) {
            this.text = text;
            this.offset = offset;
        }

        /**
         * Text between the previous position and the range start is passed unmarked, so gaps
         * between roots, such as a property's name, mark nothing.
         */
        void mark(TextRange range, @Nullable BitSet lines) {
            moveTo(range.getStartOffset(), null);
            moveTo(range.getEndOffset(), lines);
        }

        private void moveTo(int end, @Nullable BitSet lines) {
            // Clamped to the text length; an end behind the current offset does nothing.
            int last = Math.min(end, text.length());
            while (offset < last) {
                char aChar = text.charAt(offset);
                // Newlines advance the line even when nothing is marked, keeping line numbers
                // aligned across gaps and whitespace; `\r` is never marked, so CRLF text counts
                // the same.
                if (aChar == '\n') {
                    line++;
                } else if (lines != null && aChar != ' ' && aChar != '\t' && aChar != '\r') {
                    lines.set(line);
                }
                offset++;
            }
        }
    }
}
