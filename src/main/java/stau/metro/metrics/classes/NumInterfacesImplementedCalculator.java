/*
 * Counts the distinct interfaces reachable through a class's whole supertype graph by recursing
 * over getSupers() in collect, with one shared visited set so that each type is expanded only
 * once.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassTraits;

/**
 * @fsq.category class
 * @fsq.longName Number of Interfaces Implemented
 */
class NumInterfacesImplementedCalculator implements ClassMeasure {
	@Override
	public void measure(@NotNull final PsiClass aClass, @NotNull final RunContext context, @NotNull final Measurement out) {
		if (!ClassTraits.isMeasuredClass(aClass)) {
			return;
		}
		final Set<PsiClass> visited = new HashSet<>();
		// Seeding visited with the class itself stops a cycle that leads back to it from recursing
		// again.
		visited.add(aClass);
		final Set<PsiClass> interfaces = new HashSet<>();
		collect(aClass, visited, interfaces);
		out.value(interfaces.size());
	}
	
	/**
	 * Depth-first; when visited.add returns false, a type already seen is skipped, so for A
	 * implements I, J where both extend K, K is counted once and the result is 3.
	 */
	private static void collect(final PsiClass aClass, final Set<PsiClass> visited, final Set<PsiClass> interfaces) {
		for (final PsiClass superType : aClass.getSupers()) {
			if (visited.add(superType)) {
				if (superType.isInterface()) {
					interfaces.add(superType);
				}
				collect(superType, visited, interfaces);
			}
		}
	}
}
