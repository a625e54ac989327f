/*
 * Counts the statements in a class by walking it with an OwnCodeVisitor subclass, tallying each
 * visited statement except empty statements and block statements.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiBlockStatement;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiEmptyStatement;
import com.intellij.psi.PsiStatement;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.OwnCodeVisitor;

/**
 * @fsq.category class
 * @fsq.longName Number of Statements
 */
class NumStatementsClassCalculator implements ClassMeasure {
	@Override
	public void measure(@NotNull final PsiClass aClass, @NotNull final RunContext context, @NotNull final Measurement out) {
		if (!ClassTraits.isMeasuredClass(aClass)) {
			return;
		}
		// A new visitor for each class keeps counts from leaking between classes.
		final Visitor visitor = new Visitor();
		aClass.accept(visitor);
		out.value(visitor.numStatements);
	}
	
	private static class Visitor extends OwnCodeVisitor {
		private int numStatements = 0;
	
		@Override
		public void visitStatement(@NotNull final PsiStatement statement) {
			// The super call comes first so the inherited traversal still runs whether or not this
			// statement is counted.
			super.visitStatement(statement);
			// Blocks and lone semicolons add nothing of their own, so in if (x) { a(); ; } only
			// the if and a() can add, giving at most 2.
			if (!((statement instanceof PsiEmptyStatement) || (statement instanceof PsiBlockStatement))) {
				++numStatements;
			}
		}
	}
}
