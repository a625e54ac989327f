/*
 * Counts the methods an interface declares with any non-void return type and reports the count as
 * its value. Classes that ClassTraits.isMeasuredInterface rejects get no value at all.
 */
package stau.metro.metrics.interfaces;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypes;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassTraits;

class NumQueriesInterfaceCalculator implements ClassMeasure {
    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!ClassTraits.isMeasuredInterface(aClass)) {
            return;
        }
        int numQueries = 0;
        for (PsiMethod method : aClass.getMethods()) {
            PsiType returnType = method.getReturnType();
            // A null return type never equals the void type, so a method without a resolved return
            // type counts as a query. Only this interface's own methods are examined, not
            // inherited ones.
            if (!PsiTypes.voidType().equals(returnType)) {
                numQueries++;
            }
        }
        out.value(numQueries);
    }
}
