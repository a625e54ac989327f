/*
 * Decides for each class whether it belongs to a kind; the run context supplies the project-wide
 * inputs some tests read.
 */
package stau.metro.metrics.aggregate;

import com.intellij.psi.PsiClass;

import stau.metro.core.RunContext;

/**
 * A class test: whether a class counts as one kind. A class test that needs no
 * project input simply ignores the context.
 */
@FunctionalInterface
public interface ClassKind {
	boolean test(PsiClass aClass, RunContext context);
}
