package stau.metro.metrics.project;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.LanguageSupport;
import stau.metro.core.Metric;

import static stau.metro.metrics.psi.ClassMembers.declaredMethods;

/**
 * Method variant of the hiding factor: the visitor counts each visited method under its containing
 * class, and for other languages the class's declared methods are used.
 */
class MethodHidingFactorProjectCalculator extends AbstractHidingFactorProjectCalculator {
    public MethodHidingFactorProjectCalculator(Metric metric) {
        super(metric);
    }

    @Override
    protected @NotNull List<? extends PsiMember> supportMembers(@NotNull PsiClass aClass, @NotNull LanguageSupport support) {
        // The support argument is ignored here, so the same declared-method lookup is used for
        // every language.
        return List.of(declaredMethods(aClass));
    }

    @Override
    protected PsiElementVisitor createVisitor() {
        return new ClassVisitor() {
            @Override
            public void visitMethod(@NotNull PsiMethod method) {
                super.visitMethod(method);
                countMember(method);
            }
        };
    }
}
