/*
 * Hiding-factor variant whose members are attributes: fields found by the Java visitor, and for
 * other languages the attributes each LanguageSupport reports.
 */
package stau.metro.metrics.project;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMember;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.LanguageSupport;
import stau.metro.core.Metric;

class AttributeHidingFactorProjectCalculator extends AbstractHidingFactorProjectCalculator {
    public AttributeHidingFactorProjectCalculator(Metric metric) {
        super(metric);
    }

    @Override
    protected @NotNull List<? extends PsiMember> supportMembers(@NotNull PsiClass aClass, @NotNull LanguageSupport support) {
        // When the support returns no attribute list, the class is treated as having no attributes
        // and adds nothing to the member counts.
        List<PsiMember> attributes = support.attributes(aClass);
        //noinspection DataFlowIssue
        return attributes == null ? List.of() : attributes;
    }

    @Override
    protected PsiElementVisitor createVisitor() {
        return new ClassVisitor() {
            @Override
            public void visitField(@NotNull PsiField field) {
                super.visitField(field);
                countMember(field);
            }
        };
    }
}
