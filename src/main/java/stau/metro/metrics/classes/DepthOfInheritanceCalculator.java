/*
 * Measures how many superclasses lie above a class by following getSuperClass until it returns
 * null. Enums, records and classes that ClassTraits.isMeasuredClass rejects get no value.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;

import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassTraits;

class DepthOfInheritanceCalculator implements ClassMeasure {
    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!ClassTraits.isMeasuredClass(aClass) || aClass.isEnum() || aClass.isRecord()) {
            return;
        }

        out.value(getInheritanceDepth(aClass));
    }

    private static int getInheritanceDepth(PsiClass aClass) {
        // The seen set ends the walk at the first class met twice. A cyclic superclass chain
        // therefore cannot loop forever.
        var seen = new HashSet<PsiClass>();
        seen.add(aClass);

        int depth = 0;
        PsiClass superClass = aClass.getSuperClass();
        // Each distinct non-null superclass adds one, so a class with three ancestors above it
        // gives 3.
        while (superClass != null && seen.add(superClass)) {
            depth++;
            superClass = superClass.getSuperClass();
        }
        return depth;
    }
}
