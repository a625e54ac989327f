/*
 * Derives a class's maintainability index from the indices of its methods that have a body.
 * MaintainabilityIndex.ofMethod computes each method's index. The constructor flag picks either
 * their mean or their lowest value. No value is reported when the class has no such method or
 * ClassTraits rejects it.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.complexity.MaintainabilityIndex;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;

class MaintainabilityIndexClassCalculator implements ClassMeasure {
    /**
     * When true, the sum and count go to Measurement.ratio. When false, the minimum is reported.
     */
    private final boolean average;

    MaintainabilityIndexClassCalculator(boolean average) {
        this.average = average;
    }

    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!ClassTraits.isMeasuredClass(aClass)) {
            return;
        }

        double sumMI = 0.0;
        // Starting at positive infinity lets the first method's index always replace it. The
        // numMethods check below keeps the infinity itself from ever being reported.
        double minMI = Double.POSITIVE_INFINITY;
        int numMethods = 0;

        for (PsiMethod method : ClassMembers.declaredMethods(aClass)) {
            final PsiCodeBlock body = method.getBody();
            // Methods without a body, such as abstract ones, are skipped and do not count toward
            // the mean.
            if (body == null) {
                continue;
            }

            final double methodMI = MaintainabilityIndex.ofMethod(method, context);
            sumMI += methodMI;
            minMI = Math.min(minMI, methodMI);
            numMethods++;
        }

        if (numMethods == 0) {
            return;
        }

        if (this.average) {
            // Example: indices 80 and 60 give ratio(140, 2) here, while minimum mode would report
            // 60.
            out.ratio(sumMI, numMethods);
        } else {
            out.value(minMI);
        }
    }
}
