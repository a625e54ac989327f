/*
 * Counts the methods an interface declares with a void return type and reports the count as its
 * value. Classes that ClassTraits.isMeasuredInterface rejects get no value at all.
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

class NumCommandsInterfaceCalculator implements ClassMeasure {
    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!ClassTraits.isMeasuredInterface(aClass)) {
            return;
        }
        int numCommands = 0;
        for (PsiMethod method : aClass.getMethods()) {
            PsiType returnType = method.getReturnType();
            // A constructor or any method whose return type is null fails this test. getMethods
            // gives only this interface's own methods, so inherited commands are not counted.
            if (PsiTypes.voidType().equals(returnType)) {
                numCommands++;
            }
        }
        out.value(numCommands);
    }
}
