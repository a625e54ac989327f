/*
 * Averages the per-operation sizes that OperationSizes.of reports for a measured class, writing
 * their sum over their count as a ratio.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassTraits;

/**
 * Calculates average {@link OperationSizes#of operation size} in the class.
 */
class AverageOperationSizeCalculator implements ClassMeasure {
  @Override
  public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
    if (!ClassTraits.isMeasuredClass(aClass)) {
      return;
    }

    final List<Integer> sizes = OperationSizes.of(aClass);
    // An empty size list writes nothing; otherwise sizes 10 and 20, for example, give the ratio
    // 30/2.
    if (!sizes.isEmpty()) {
      out.ratio(sizes.stream().mapToInt(Integer::intValue).sum(), sizes.size());
    }
  }
}
