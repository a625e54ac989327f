package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.CurrentFileCache;

public final class TodoCommentCountTypeCalculator implements ClassMeasure {
    private final Predicate<PsiClass> measured;

    public TodoCommentCountTypeCalculator(Predicate<PsiClass> measured) {
        this.measured = measured;
    }

    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!measured.test(aClass)) {
            return;
        }
        out.value(context.get(CurrentFileCache.INPUT)
                .ownTodoItemsCount(aClass, element -> element instanceof PsiClass c && ClassTraits.hasRow(c)));
    }
}
