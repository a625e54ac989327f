/*
 * Each qualifying class adds one row and 1 to the denominator, and 1 to the numerator when it is
 * encapsulated, giving the encapsulated share. For example, four classes of which three are
 * encapsulated add 3 and 4.
 */
package stau.metro.metrics.aggregate;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiModifier;

import java.util.function.BiPredicate;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.dependency.ClassReferenceCache;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.JavaWalkingVisitor;
import stau.metro.metrics.psi.TestSources;

/**
 * The share of (non-test, non-anonymous, non-local) classes that are encapsulated:
 * neither public nor protected, or not used outside. Which query decides
 * "used outside" is supplied by the caller; this calculator only walks the classes.
 */
public final class EncapsulationRatioCalculator extends RowRatioAccumulator {
	/**
	 * Given the shared reference cache from the run context and a class; true means used outside,
	 * which makes a public or protected class unencapsulated.
	 */
	private final BiPredicate<ClassReferenceCache, PsiClass> isUsedOutside;

	public EncapsulationRatioCalculator(
			Metric metric, BiPredicate<ClassReferenceCache, PsiClass> isUsedOutside) {
		super(metric);
		this.isUsedOutside = isUsedOutside;
	}

	@Override
	protected PsiElementVisitor createVisitor() {
		return new JavaWalkingVisitor() {
			@Override
			public void visitClass(@NotNull PsiClass aClass) {
				super.visitClass(aClass);
				// Anonymous, local and test classes are left out of the rows and both sums, but
				// only after super has visited them.
				if (ClassTraits.isAnonymousOrLocal(aClass) || TestSources.isTest(aClass)) return;
				ratios.addRows(aClass);
				ratios.addDenominator(aClass, 1);
				if (isEncapsulated(aClass)) ratios.addNumerator(aClass, 1);
			}
		};
	}

	private boolean isEncapsulated(PsiClass aClass) {
		// Short-circuits: a class that is neither public nor protected counts as encapsulated
		// without touching the reference cache, so the caller's predicate runs only for public or
		// protected classes.
		return (!aClass.hasModifierProperty(PsiModifier.PUBLIC)
				&& !aClass.hasModifierProperty(PsiModifier.PROTECTED))
				|| !isUsedOutside.test(context.get(ClassReferenceCache.INPUT), aClass);
	}
}
