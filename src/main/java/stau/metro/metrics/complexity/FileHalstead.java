/*
 * Hands a method or class to the CurrentFileCache taken from the run context, along with a factory
 * that walks the element with a new HalsteadVisitor and returns it with its counts filled in. For
 * classes, the walk is limited to the class's own code and any unnamed classes inside it.
 */
package stau.metro.metrics.complexity;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.CurrentFileCache;

/**
 * The Halstead visitor over the current file, memoized per method/class.
 */
public final class FileHalstead {

    private FileHalstead() {
    }

    public static @NotNull
    HalsteadVisitor ofMethod(@NotNull PsiMethod method, @NotNull RunContext context) {
        return context.get(CurrentFileCache.INPUT).methodValue(method, HalsteadVisitor.class, m -> {
            HalsteadVisitor visitor = new HalsteadVisitor();
            m.accept(visitor);
            return visitor;
        });
    }

    public static @NotNull
    HalsteadVisitor ofClass(@NotNull PsiClass aClass, @NotNull RunContext context) {
        return context.get(CurrentFileCache.INPUT).classValue(aClass, HalsteadVisitor.class, c -> {
            // The anonymous subclass limits how far the walk goes into nested classes.
            HalsteadVisitor visitor = new HalsteadVisitor() {
                // Nested named classes are left out; unnamed classes count as part of this class.
                @Override
                public void visitClass(@NotNull PsiClass nested) {
                    if (nested == c || ClassTraits.isUnnamed(nested)) super.visitClass(nested);
                }
            };
            // accept also calls visitClass on c itself, which is why the override admits nested ==
            // c; without that check nothing in the class would be counted.
            c.accept(visitor);
            return visitor;
        });
    }
}
