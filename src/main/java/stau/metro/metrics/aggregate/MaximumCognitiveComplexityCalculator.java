/*
 * Finds, per row, the highest Cognitive Complexity of any non-abstract method. Each such method
 * keeps its rows and offers its score as a sample, and the inherited accumulator reports the
 * largest sample per row at finish.
 */
package stau.metro.metrics.aggregate;

import com.intellij.psi.JavaRecursiveElementVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.complexity.CognitiveComplexity;
import stau.metro.metrics.psi.MethodTraits;

/** Tracks the maximum per-method Cognitive Complexity; abstract methods are skipped. */
public final class MaximumCognitiveComplexityCalculator extends RowMaximumAccumulator {

    /**
     * Creates the calculator for a maximum cognitive complexity metric.
     *
     * @param metric the metric to compute
     */
    public MaximumCognitiveComplexityCalculator(Metric metric) {
        super(metric);
    }

    @Override
    protected PsiElementVisitor createVisitor() {
        return new JavaRecursiveElementVisitor() {
            public void visitMethod(@NotNull PsiMethod method) {
                // Returning before addRows means an abstract method keeps no rows at all.
                if (MethodTraits.isAbstract(method)) {
                    return;
                }
                maxima.addRows(method);
                // There is no super call, so the recursive visitor does not descend into the
                // method, and methods nested in its body are not scored on their own.
                maxima.offer(method, CognitiveComplexity.calculate(method.getBody()));
            }
        };
    }
}
