/*
 * Maps a measured element's name at a given level back to a file path relative to the project
 * directory and a 1-based line span. locate returns null for levels other than method, class and
 * interface, and when there is no root. Otherwise it looks up the run's retained smart pointer and
 * resolves it inside a blocking read action, because PSI may only be read under the read lock. The
 * span starts at the declaration proper, skipping leading comments and whitespace, and ends at the
 * element's last character.
 */
package stau.metro.export;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SmartPsiElementPointer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.MetricLevel;
import stau.metro.run.MetricsRun;

/**
 * {@link SourceLocator} backed by the live PSI of a {@link MetricsRun}'s
 * retained element pointers. A pointer whose element is gone or invalid
 * yields no location.
 */
public final class PsiSourceLocator implements SourceLocator {
    private final MetricsRun run;
    @Nullable
    private final VirtualFile root;

    public PsiSourceLocator(@NotNull MetricsRun run, @Nullable VirtualFile root) {
        this.run = run;
        this.root = root;
    }

    public static @NotNull SourceLocator of(@NotNull Project project, @NotNull MetricsRun run) {
        // guessProjectDir can return null; the locator then answers null for every element.
        return new PsiSourceLocator(run, ProjectUtil.guessProjectDir(project));
    }

    @Override
    public @Nullable SourceLocation locate(@NotNull MetricLevel level, @NotNull String element) {
        if (root == null || (level != MetricLevel.METHOD && level != MetricLevel.CLASS && level != MetricLevel.INTERFACE)) {
            return null;
        }
        SmartPsiElementPointer<?> pointer = run.getResults(level).getElementPointerForMeasuredObject(element);
        return pointer == null ? null : ReadAction.computeBlocking(() -> locate(pointer, root));
    }

    private static @Nullable SourceLocation locate(@NotNull SmartPsiElementPointer<?> pointer, @NotNull VirtualFile root) {
        PsiElement element = pointer.getElement();
        if (element == null || !element.isValid()) {
            return null;
        }
        // File, range and declaration start are all taken from the navigation element, which can
        // differ from the element the pointer holds.
        PsiElement source = element.getNavigationElement();
        PsiFile file = source == null ? null : source.getContainingFile();
        TextRange range = source == null ? null : source.getTextRange();
        if (file == null || range == null) {
            return null;
        }
        // getOriginalFile maps a non-physical copy back to the file it was made from, so that a
        // virtual file is available.
        VirtualFile virtualFile = file.getOriginalFile().getVirtualFile();
        // The path is null when the file lies outside the root, and empty when the file is the
        // root itself; both cases give no location.
        String path = virtualFile == null ? null : VfsUtilCore.getRelativePath(virtualFile, root, '/');
        if (path == null || path.isEmpty()) {
            return null;
        }
        int start = declarationStart(source, range);
        // The end offset is the last character rather than the exclusive range end: a range from
        // 10 to 25 gives 24. Taking the max keeps end at or after start.
        int end = Math.max(start, range.getEndOffset() - 1);
        CharSequence text = textOf(file);
        return new SourceLocation(path, lineOf(text, start), lineOf(text, end));
    }

    /**
     * The offset of the element's first child that is neither a comment nor
     * whitespace, or the range start when there is none.
     */
    static int declarationStart(@NotNull PsiElement element, @NotNull TextRange range) {
        for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Zero-length children contribute no text, so they are skipped along with comments and
            // whitespace.
            if (!(child instanceof PsiComment) && !(child instanceof PsiWhiteSpace) && child.getTextLength() > 0) {
                return child.getTextRange().getStartOffset();
            }
        }
        return range.getStartOffset();
    }

    private static @NotNull CharSequence textOf(@NotNull PsiFile file) {
        PsiDocumentManager documents = PsiDocumentManager.getInstance(file.getProject());
        Document document = documents.getCachedDocument(file);
        // The document text is used only when it is committed, so it matches the PSI offsets;
        // otherwise the PSI file's own text is used.
        return document != null && documents.isCommitted(document)
            ? document.getImmutableCharSequence()
            : file.getText();
    }

    private static int lineOf(@NotNull CharSequence text, int offset) {
        // The offset is clamped to the text length, and 1 is added to turn the 0-based line number
        // into a 1-based one, so an offset on the first line gives 1.
        return StringUtil.offsetToLineNumber(text, Math.min(offset, text.length())) + 1;
    }
}
