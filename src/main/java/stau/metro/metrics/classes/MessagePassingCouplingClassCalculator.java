/*
 * Counts the method call expressions in a class by walking it with an OwnCodeVisitor subclass and
 * writing the final tally; every call expression counts, so two calls to the same method add two.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethodCallExpression;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.OwnCodeVisitor;

/**
 * @fsq.category class
 * @fsq.longName Message Passing Coupling
 */
class MessagePassingCouplingClassCalculator implements ClassMeasure {
	@Override
	public void measure(@NotNull final PsiClass aClass, @NotNull final RunContext context, @NotNull final Measurement out) {
		if (!ClassTraits.isMeasuredClass(aClass)) {
			return;
		}
		// A fresh visitor for each class keeps the counter from carrying over between measured
		// classes.
		final Visitor visitor = new Visitor();
		aClass.accept(visitor);
		out.value(visitor.numCalls);
	}
	
	private static class Visitor extends OwnCodeVisitor {
		private int numCalls = 0;
		
		@Override
		public void visitMethodCallExpression(@NotNull final PsiMethodCallExpression expression) {
			// The super call keeps whatever handling OwnCodeVisitor gives the call before it is
			// counted.
			super.visitMethodCallExpression(expression);
			++numCalls;
		}
	}
}
