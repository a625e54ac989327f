/*
 * Reports a method's size as the line count LineCounts.countLines gives for the whole method
 * element. There is no abstract check, so methods without bodies still receive a value.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.LineCounts;

class LinesOfCodeMethodCalculator implements MethodMeasure {
  @Override
  public void measure(@NotNull PsiMethod method, @NotNull RunContext context,
                      @NotNull Measurement out) {
    out.value(LineCounts.countLines(method));
  }
}
