/*
 * Reports how many to-do items the current file's cache finds inside the method, as a plain count.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.CurrentFileCache;

class TodoCommentCountMethodCalculator implements MethodMeasure {

    @Override
    public void measure(final @NotNull PsiMethod method,
                        final @NotNull RunContext context,
                        final @NotNull Measurement out) {
        out.value(context.get(CurrentFileCache.INPUT).todoItemsCount(method));
    }
}
