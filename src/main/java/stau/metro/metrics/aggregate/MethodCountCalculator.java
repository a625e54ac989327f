/*
 * Sums a per-method amount into per-file rows. The visitor keeps each Java file's rows on entry,
 * then asks the amount function about every method it visits and adds the result to that method's
 * rows when it is positive. The public constructor turns a predicate into an amount of one or
 * zero, while weighted takes any amount directly.
 */
package stau.metro.metrics.aggregate;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;

import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.psi.JavaWalkingVisitor;

/**
 * Counts methods, by whole count or by a weighted per-method amount.
 * A method whose amount is not positive contributes nothing.
 */
public final class MethodCountCalculator extends RowCountAccumulator {

    private final ToIntFunction<PsiMethod> amount;

    /**
     * Counts the methods matching the predicate, one each.
     *
     * @param metric the metric to compute
     * @param counted the methods to count
     */
    public MethodCountCalculator(Metric metric, Predicate<PsiMethod> counted) {
        // The cast picks the private ToIntFunction constructor; without it both constructors would
        // accept the lambda and the call would be ambiguous.
        this(metric, (ToIntFunction<PsiMethod>) method -> counted.test(method) ? 1 : 0);
    }

    private MethodCountCalculator(Metric metric, ToIntFunction<PsiMethod> amount) {
        super(metric);
        this.amount = amount;
    }

    /**
     * Weights each method by the amount, so a method may count more than once.
     *
     * @param metric the metric to compute
     * @param amount the weight of a method
     * @return the weighted calculator
     */
    public static MethodCountCalculator weighted(Metric metric, ToIntFunction<PsiMethod> amount) {
        return new MethodCountCalculator(metric, amount);
    }

    @Override
    protected PsiElementVisitor createVisitor() {
        return new JavaWalkingVisitor() {
            @Override
            public void visitJavaFile(@NotNull PsiJavaFile file) {
                counts.addRows(file);
                super.visitJavaFile(file);
            }

            @Override
            public void visitMethod(@NotNull PsiMethod method) {
                int times = amount.applyAsInt(method);
                // A weight of 3 adds 3 to each row of the method, while 0 or a negative weight
                // adds nothing, so no weight can lower a count.
                if (times > 0) {
                    counts.add(method, times);
                }
                super.visitMethod(method);
            }
        };
    }
}
