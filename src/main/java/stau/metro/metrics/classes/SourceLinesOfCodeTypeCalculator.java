/*
 * Reports source lines for classes accepted by a constructor-supplied predicate, subtracting the
 * comment-only lines counted by the per-file cache in the run context from the total lines counted
 * by LineCounts.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.CurrentFileCache;
import stau.metro.metrics.psi.LineCounts;

/**
 * Source lines of code calculator.
 */
public final class SourceLinesOfCodeTypeCalculator implements ClassMeasure {

  private final Predicate<PsiClass> measured;

  public SourceLinesOfCodeTypeCalculator(Predicate<PsiClass> measured) {
    this.measured = measured;
  }

  @Override
  public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
    if (!measured.test(aClass)) {
      return;
    }
    int totalLines = LineCounts.countLinesWithoutInnerClasses(aClass);
    int commentLines = context.get(CurrentFileCache.INPUT).commentOnlyLinesWithoutInnerClasses(aClass);
    // Both counts leave out inner classes, so they cover the same lines. Example: 40 lines with 6
    // comment-only lines gives 34.
    out.value(totalLines - commentLines);
  }
}
