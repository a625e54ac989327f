/*
 * Counts the distinct exception types named in a method's catch clauses and reports the size of
 * the set. Each caught type's canonical text goes into a set, and each alternative of a
 * multi-catch is added on its own, so a type caught twice counts once.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiCatchSection;
import com.intellij.psi.PsiDisjunctionType;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.MethodTraits;

class NumExceptionsCaughtCalculator implements MethodMeasure {

    @Override
    public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
        final Visitor visitor;
        if (MethodTraits.isAbstract(method)) {
            return;
        }
        visitor = new Visitor();
        method.accept(visitor);
        out.value(visitor.types.size());
    }

    private final static class Visitor extends JavaRecursiveElementWalkingVisitor {
        /**
         * The set is keyed by canonical text, so duplicates across catch blocks collapse. For
         * example, IOException in one block and IOException | SQLException in another give 2.
         */
        private final Set<String> types = new HashSet<>();

        @Override
        public void visitCatchSection(@NotNull PsiCatchSection section) {
            PsiParameter param = section.getParameter();
            if (param != null) {
                // A multi-catch parameter has a disjunction type, and each of its alternatives is
                // recorded on its own.
                if (param.getType() instanceof PsiDisjunctionType) {
                    PsiDisjunctionType dis = (PsiDisjunctionType) param.getType();
                    for (PsiType t : dis.getDisjunctions()) {
                        types.add(t.getCanonicalText());
                    }
                } else {
                    types.add(param.getType().getCanonicalText());
                }
            }
            // The walk continues into the catch section, so try statements nested inside it add
            // their types too.
            super.visitCatchSection(section);
        }
    }
}
