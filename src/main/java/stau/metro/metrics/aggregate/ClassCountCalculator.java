/*
 * Each declared class found by the walk adds one row, and one is added to the count when the
 * configured kind accepts it. With ClassKinds.ALL the rows and the count are therefore equal.
 */
package stau.metro.metrics.aggregate;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiEnumConstantInitializer;
import com.intellij.psi.PsiTypeParameter;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.psi.JavaWalkingVisitor;

/**
 * Counts classes (every row) and those satisfying the configured
 * {@link ClassKind} test.
 */
public final class ClassCountCalculator extends RowCountAccumulator {
	private final ClassKind kind;

	public ClassCountCalculator(Metric metric, ClassKind kind) {
		super(metric);
		this.kind = kind;
	}

	@Override
	protected PsiElementVisitor createVisitor() {
		return new Visitor();
	}

	private class Visitor extends JavaWalkingVisitor {
		@Override
		public void visitClass(@NotNull PsiClass aClass) {
			// The super call runs before the skip checks, so the early return below never cuts
			// short what super visits.
			super.visitClass(aClass);
			// declared classes only: skip the synthesized bits a walk also finds
			if (aClass instanceof PsiTypeParameter
					|| aClass instanceof PsiEnumConstantInitializer) return;
			counts.addRows(aClass);
			// The kind receives the run context, which is only set once start has run.
			if (kind.test(aClass, context)) counts.add(aClass, 1);
		}
	}
}
