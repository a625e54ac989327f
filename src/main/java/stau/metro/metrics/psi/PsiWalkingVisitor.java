/*
 * The base of the project's language-neutral visitors: the platform's walking visitor, which
 * reaches every element of any file type, comments included, without recursing on the call stack.
 */
package stau.metro.metrics.psi;

import com.intellij.psi.PsiRecursiveElementWalkingVisitor;

/**
 * A visitor for files of every language that walks the whole subtree it is started on. It is no
 * Java visitor, so it is handed every measured file, not only Java ones.
 */
public abstract class PsiWalkingVisitor extends PsiRecursiveElementWalkingVisitor {
}
