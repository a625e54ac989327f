/*
 * Decides which files get measured and where in a measured element the editor places its hints and
 * gutter marks. measures filters files before any measuring is done; hintOffset returns a text
 * offset and anchor returns a PSI element, and both skip comments, whitespace and zero-length
 * children so that a leading doc comment or an empty modifier list never carries the mark.
 */
package stau.metro.editor;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiCompiledElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiWhiteSpace;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.LanguageSupport;

/** PSI placement helpers for editor hints and gutter marks. */
final class EditorElements {
    private EditorElements() {
    }

    /**
     * Whether Stau Metro measures this file: Java files and any language with language support,
     * compiled files aside.
     */
    static boolean measures(@NotNull PsiFile file) {
        // Checked first because a compiled class file can also be a PsiJavaFile and would
        // otherwise pass the test below.
        if (file instanceof PsiCompiledElement) {
            return false;
        }
        return file instanceof PsiJavaFile || LanguageSupport.forFile(file) != null;
    }

    /**
     * The offset where an element's hint belongs: at its first non-empty child that is neither a
     * comment nor whitespace, or at the element's own start when it has none.
     */
    static int hintOffset(@NotNull PsiElement element) {
        for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Zero-length children are skipped too: for a method with no modifiers the empty
            // modifier list is passed over and the hint lands on the return type.
            if (child instanceof PsiComment || child instanceof PsiWhiteSpace || child.getTextLength() <= 0) {
                continue;
            }
            return child.getTextRange().getStartOffset();
        }
        return element.getTextRange().getStartOffset();
    }

    /**
     * The element to anchor hints and gutter marks to: its non-empty name identifier, else its
     * first non-empty leaf child that is neither a comment nor whitespace, else the element itself.
     */
    @NotNull
    static PsiElement anchor(@NotNull PsiElement element) {
        if (element instanceof PsiNameIdentifierOwner owner) {
            PsiElement name = owner.getNameIdentifier();
            if (name != null && name.getTextLength() > 0) {
                return name;
            }
        }
        for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only direct leaf children count; a composite child such as a modifier list is
            // skipped, not descended into.
            if (child.getFirstChild() == null && !(child instanceof PsiComment) && !(child instanceof PsiWhiteSpace)
                    && child.getTextLength() > 0) {
                return child;
            }
        }
        return element;
    }
}
