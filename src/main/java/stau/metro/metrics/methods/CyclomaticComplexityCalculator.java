/*
 * Plain cyclomatic complexity: isReducible is always false, so the predicate given to
 * CyclomaticComplexity.calculate accepts every element.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiElement;

class CyclomaticComplexityCalculator extends AbstractComplexityCalculator {

  @Override
  public boolean isReducible(PsiElement element) {
    return false;
  }
}
