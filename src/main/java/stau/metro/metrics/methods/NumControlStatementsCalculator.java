/*
 * Counts the control statements in a method body using ControlStatementCounter, which decides what
 * counts, and records the total. Abstract methods return early and record nothing.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.MethodTraits;

class NumControlStatementsCalculator implements MethodMeasure {
    @Override
    public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
        if (MethodTraits.isAbstract(method)) {
            return;
        }
        ControlStatementCounter counter = new ControlStatementCounter();
        method.accept(counter);
        out.value(counter.controlStatements);
    }
}
