/*
 * Records the number of comment lines LineCounts finds in a method. There is no isAbstract check,
 * so unlike the complexity measures this one also runs for abstract methods.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.LineCounts;

class CommentLinesOfCodeMethodCalculator implements MethodMeasure {

  @Override
  public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
    out.value(LineCounts.countCommentLines(method));
  }
}
