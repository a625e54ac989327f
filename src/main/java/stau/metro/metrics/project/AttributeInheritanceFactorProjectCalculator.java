/*
 * Measures how much of the project's available attributes are inherited rather than declared. Each
 * named, non-local class adds its own attributes to available, and each non-private attribute
 * inherited from a non-compiled ancestor adds to both inherited and available. Java classes are
 * handled by the visitor through count, and other languages by processSupportFile. finish reports
 * inherited over available.
 */
package stau.metro.metrics.project;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMember;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.LanguageSupport;
import stau.metro.core.Metric;
import stau.metro.core.ResultSink;
import stau.metro.metrics.StagedCount;
import stau.metro.metrics.StagedSet;
import stau.metro.metrics.VisitingAccumulator;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.JavaWalkingVisitor;

import static com.intellij.psi.PsiModifier.PRIVATE;
import static com.intellij.psi.util.InheritanceUtil.getSuperClasses;
import static stau.metro.metrics.psi.ClassTraits.isAnonymousOrLocal;

class AttributeInheritanceFactorProjectCalculator extends VisitingAccumulator {
    private final StagedCount inherited = staging.count();
    private final StagedCount available = staging.count();
    private final StagedSet<PsiClass> countedSupportClasses = staging.set();

    public AttributeInheritanceFactorProjectCalculator(Metric metric) {
        super(metric);
    }

    @Override
    protected PsiElementVisitor createVisitor() {
        return new JavaWalkingVisitor() {
            @Override
            public void visitClass(@NotNull PsiClass aClass) {
                super.visitClass(aClass);
                if (!isAnonymousOrLocal(aClass)) {
                    count(aClass);
                }
            }
        };
    }

    @Override
    protected void processSupportFile(@NotNull PsiFile file, @NotNull LanguageSupport support) {
        for (PsiClass aClass : support.graphClasses(file)) {
            if (isAnonymousOrLocal(aClass) || !countedSupportClasses.add(aClass)) continue;

            // If the support gives no list, the class adds 0 own attributes. The LinkedHashSet
            // removes ancestors reached by more than one path. Example: B extends A, where A has
            // two non-private fields and one private field and B has one field, gives available 1
            // + 2 = 3 and inherited 2.
            List<PsiMember> own = support.attributes(aClass);
            available.add(own == null ? 0 : own.size());

            Set<PsiClass> ancestors = new LinkedHashSet<>();
            getSuperClasses(aClass, ancestors, true);
            for (PsiClass ancestor : ancestors) {
                if (ClassTraits.isCompiled(ancestor)) continue;
                List<PsiMember> ancestorAttributes = supportAttributes(ancestor);
                // Attributes of an ancestor come from the first support that recognizes it;
                // otherwise its Java fields are used.
                List<PsiMember> members = ancestorAttributes != null ? ancestorAttributes : List.of(ancestor.getFields());
                for (PsiMember member : members) {
                    if (!member.hasModifierProperty(PRIVATE)) {
                        inherited.increment();
                        available.increment();
                    }
                }
            }
        }
    }

    /**
     * Extensions are asked in their registration order, and the first non-null list wins. Null
     * means that no extension reports attributes for the class.
     */
    private static @Nullable List<PsiMember> supportAttributes(PsiClass aClass) {
        for (LanguageSupport support : LanguageSupport.EXTENSION_POINT_NAME.getExtensionList()) {
            List<PsiMember> attributes = support.attributes(aClass);
            if (attributes != null) {
                return attributes;
            }
        }
        return null;
    }

    private void count(PsiClass aClass) {
        // getAllFields also returns the class's own fields, so the owner check keeps them from
        // being counted a second time as inherited.
        available.add(aClass.getFields().length);

        for (PsiField field : aClass.getAllFields()) {
            PsiClass owner = field.getContainingClass();
            if (owner == null
                || owner.equals(aClass)
                || ClassTraits.isCompiled(owner)
                || field.hasModifierProperty(PRIVATE)) {
            } else {
                inherited.increment();
                available.increment();
            }
        }
    }

    @Override
    public void finish(@NotNull ResultSink sink) {
        sink.record(metric, context.getProject(), inherited.get(), available.get());
    }
}
