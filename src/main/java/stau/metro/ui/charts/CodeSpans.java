/*
 * Reads each stored element's package, file, offsets and line count into a CodeSpan, then derives
 * own-line counts per id. read calls of for every pointer and checks for cancellation between
 * elements. Its result map feeds ownLines, which groups the spans by file path and subtracts each
 * unit's lines from its nearest enclosing unit. Callers must hold a read action while reading
 * spans, since of reads PSI text.
 */
package stau.metro.ui.charts;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.metrics.psi.ElementLocation;

/**
 * The line spans structure needs — start offset, end, and the physical line count of
 * the unit — read from each element's pointer. Own-line counts then account nesting,
 * so a class's lines do not also count the members inside it.
 */
final class CodeSpans {

    private CodeSpans() {
    }

    /**
     * The span of one stored element, or {@code null} when the pointer no longer
     * resolves to an element with a file and a range.
     */
    static @Nullable CodeSpan of(@NotNull SmartPsiElementPointer<?> pointer) {
        PsiElement element = pointer.getElement();
        if (element == null) {
            return null;
        }
        PsiFile file = element.getContainingFile();
        VirtualFile virtualFile = pointer.getVirtualFile();
        TextRange range = element.getTextRange();
        // Any missing piece makes the span unusable, so the element is dropped as if it no longer
        // resolved.
        if (file == null || virtualFile == null || range == null) {
            return null;
        }
        CharSequence text = file.getViewProvider().getContents(); // ReadAction is the caller's duty
        return new CodeSpan(ElementLocation.packageNameOf(element),
                virtualFile.getPath(), range.getStartOffset(), range.getEndOffset(),
                physicalLines(text, range.getStartOffset(), range.getEndOffset()));
    }

    /** The spans of the given elements by id; pointers that no longer resolve are skipped. */
    static @NotNull Map<String, CodeSpan> read(@NotNull List<Map.Entry<String, SmartPsiElementPointer<?>>> pointers) {
        Map<String, CodeSpan> spans = new HashMap<>();
        for (var entry : pointers) {
            ProgressManager.checkCanceled();
            CodeSpan span = of(entry.getValue());
            // Unresolved ids are absent from the map, so ownLines gives them no count either.
            if (span != null) {
                spans.put(entry.getKey(), span);
            }
        }
        return spans;
    }

    /** The line count of a range: 1 + the newlines inside it. */
    static int physicalLines(@NotNull CharSequence text, int start, int end) {
        int lines = 1;
        // Bounds are clamped to the text, and an empty range still counts one line; the range
        // "a\nb\n" counts 3, because a trailing newline starts another line.
        int last = Math.min(end, text.length());
        for (int i = Math.max(0, start); i < last; i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        return lines;
    }

    /**
     * Own lines: each unit's span minus the spans nested directly inside it, clamped
     * to one. O(n log n) per file by a start sort and a nesting stack.
     */
    static @NotNull Map<String, Integer> ownLines(@NotNull Map<String, CodeSpan> spans) {
        Map<String, List<Map.Entry<String, CodeSpan>>> byFile = new HashMap<>();
        for (var entry : spans.entrySet()) {
            byFile.computeIfAbsent(entry.getValue().path(), file -> new ArrayList<>()).add(entry);
        }
        // Sorting by start, then longer span first, then id puts every container before the units
        // inside it, and makes identical spans nest in id order.
        Comparator<Map.Entry<String, CodeSpan>> outerFirst = Comparator
                .<Map.Entry<String, CodeSpan>>comparingInt(e -> e.getValue().start())
                .thenComparing(e -> e.getValue().end(), Comparator.reverseOrder())
                .thenComparing(Map.Entry::getKey);
        Map<String, Integer> own = new HashMap<>();
        for (List<Map.Entry<String, CodeSpan>> file : byFile.values()) {
            file.sort(outerFirst);
            Deque<Map.Entry<String, CodeSpan>> open = new ArrayDeque<>();
            for (var entry : file) {
                CodeSpan span = entry.getValue();
                // Spans ending before this one ends do not contain it.
                while (!open.isEmpty() && open.peek().getValue().end() < span.end()) {
                    open.pop();
                }
                // After popping, the top of the stack is the innermost open span that ends no
                // earlier than this one, so only the direct parent loses these lines; a 10-line
                // class holding a 3-line method keeps 7.
                if (!open.isEmpty()) {
                    own.merge(open.peek().getKey(), -span.lines(), Integer::sum);
                }
                own.merge(entry.getKey(), span.lines(), Integer::sum);
                open.push(entry);
            }
        }
        // Members that share lines, or duplicate spans, can drive a parent to zero or below; a
        // 5-line class holding two 3-line methods that share a line nets -1, which is clamped to
        // 1.
        own.replaceAll((id, lines) -> Math.max(1, lines));
        return own;
    }
}
