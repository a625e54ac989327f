/*
 * Counts the distinct foreign attributes a piece of code uses. Both ofMethod and ofClass resolve
 * every reference expression they visit, turn the target into an Attribute through attributeOf,
 * and keep its key when isForeign holds against the measured class; the result is the size of the
 * key set. Because a field and an accessor of that field map to the same key, using both counts
 * once.
 */
package stau.metro.metrics.psi;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.util.InheritanceUtil;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.LanguageSupport;

/**
 * Reasoning about the use of foreign attributes by a piece of code.
 *
 * <p>This class returns a count of distinct foreign data uses, and can count the uses both at
 * class and method level; while similar, the computations are not interchangeable.
 *
 * <p>Attributes of standard library classes do not qualify as foreign data.
 */
public final class ForeignData {

    private ForeignData() {}

    /**
     * An attribute used by a piece of code: a non-constant field, or the attribute behind an
     * accessor.
     *
     * @param key the attribute's element, identifying the attribute across its incarnations
     * @param owner the class defining the attribute
     */
    public record Attribute(@NotNull PsiElement key, @NotNull PsiClass owner) {}

    /**
     * Matched as prefixes of a qualified name; "javax." is listed on its own because "java." is
     * not a prefix of it.
     */
    private static final List<String> STANDARD_LIBRARY = List.of("java.", "javax.", "kotlin.");

    /**
     * Whether the given class is of a standard library.
     *
     * @param qualifiedName FQN of a class
     * @return whether standard library
     */
    public static boolean isStandardLibrary(@Nullable String qualifiedName) {
        if (qualifiedName == null) {
            return false;
        }
        for (var library : STANDARD_LIBRARY) {
            if (qualifiedName.startsWith(library)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Information on the attribute the given element stands for.
     *
     * @param target the element to examine
     * @return its information, or {@code null} when not a distinguishable attribute
     */
    @Nullable
    public static Attribute attributeOf(@NotNull PsiElement target) {
        return switch (target) {
            case PsiField field -> fieldAttribute(field);
            case PsiMethod method -> accessorAttribute(method);
            default -> null;
        };
    }

    /**
     * Whether an attribute of the given owner is foreign to the measured class.
     *
     * @param owner the attribute's owner
     * @param measured the measured class, possibly null
     * @return whether foreign
     */
    public static boolean isForeign(@NotNull PsiClass owner, @Nullable PsiClass measured) {
        // A standard library owner is never foreign, even when there is no measured class.
        if (isStandardLibrary(owner.getQualifiedName())) {
            return false;
        }
        // With no measured class, every other attribute counts as foreign.
        if (measured == null) {
            return true;
        }
        // attributes of the measured class and its supers are not foreign
        if (InheritanceUtil.isInheritorOrSelf(measured, owner, true)) {
            return false;
        }
        // nor are those of unnamed classes declared inside the measured class
        return !ClassTraits.isUnnamed(owner) || !PsiTreeUtil.isAncestor(measured, owner, true);
    }

    /**
     * Returns the number of foreign data uses by the method, compared against the nearest named
     * class containing it.
     *
     * @param method the method to examine
     * @return the count of distinct resolvable foreign data uses by the method
     */
    public static int ofMethod(@NotNull PsiMethod method) {
        PsiClass measured = method.getContainingClass();
        // Climbs through enclosing classes until a named one is found, or none is left.
        while (measured != null && ClassTraits.isUnnamed(measured)) {
            // a method of an unnamed class is measured against its enclosing named class
            measured = PsiTreeUtil.getParentOfType(measured, PsiClass.class);
        }
        Set<PsiElement> keys = new HashSet<>();
        // measured is reassigned by the loop above, so the anonymous visitor captures this fixed
        // copy instead.
        PsiClass row = measured;
        method.accept(new JavaWalkingVisitor() {

            @Override
            public void visitReferenceExpression(@NotNull PsiReferenceExpression expression) {
                super.visitReferenceExpression(expression);
                add(expression, row, keys);
            }
        });
        return keys.size();
    }

    /**
     * Returns the count of foreign data uses by the class, compared against the class itself and
     * its supers.
     *
     * <p>One use in multiple methods counts as one use here.
     *
     * @param aClass the class to examine
     * @return the count of distinct resolvable foreign data uses by the class
     */
    public static int ofClass(@NotNull PsiClass aClass) {
        Set<PsiElement> keys = new HashSet<>();
        aClass.accept(new OwnCodeVisitor() {

            @Override
            public void visitReferenceExpression(@NotNull PsiReferenceExpression expression) {
                super.visitReferenceExpression(expression);
                add(expression, aClass, keys);
            }
        });
        return keys.size();
    }

    private static void add(PsiReferenceExpression expression,
                            @Nullable PsiClass measured,
                            Set<PsiElement> keys) {
        // References that do not resolve are skipped and never counted.
        PsiElement target = expression.resolve();
        if (target != null) {
            Attribute data = attributeOf(target);
            if (data != null && isForeign(data.owner(), measured)) {
                keys.add(data.key());
            }
        }
    }

    @Nullable
    private static Attribute fieldAttribute(PsiField field) {
        PsiClass owner = field.getContainingClass();
        if (owner == null || isConstant(field)) {
            return null;
        }
        // A non-physical field is keyed by its navigation element, so it shares one key with the
        // declaration it stands for.
        return new Attribute(field.isPhysical() ? field : field.getNavigationElement(), owner);
    }

    private static boolean isConstant(PsiField field) {
        // && binds tighter than ||, so a field is constant if it is an enum constant, or if it is
        // static, final and has a computable constant value; a static final field with a
        // non-constant initializer still counts as an attribute.
        return field instanceof PsiEnumConstant
            || field.hasModifierProperty(PsiModifier.STATIC)
            && field.hasModifierProperty(PsiModifier.FINAL)
            && field.computeConstantValue() != null;
    }

    @Nullable
    private static Attribute accessorAttribute(PsiMethod method) {
        // An accessor whose field is known takes that field's attribute, so a getter and its field
        // share one key.
        PsiField field = Accessors.fieldOf(method);
        if (field != null) {
            return fieldAttribute(field);
        }
        PsiClass owner = method.getContainingClass();
        // Beyond accessors of a known field, only non-physical, non-constructor methods are
        // examined further.
        if (owner == null || method.isPhysical() || method.isConstructor()) {
            return null;
        }
        PsiElement declaration = method.getNavigationElement();
        if (declaration == null || declaration == method) {
            return null;
        }
        for (var support : LanguageSupport.EXTENSION_POINT_NAME.getExtensionList()) {
            List<PsiMember> attributes = support.attributes(owner);
            if (attributes == null) {
                continue;
            }
            for (var attribute : attributes) {
                PsiElement navigation = attribute.getNavigationElement();
                // A member matches when its navigation element is the method's declaration or that
                // declaration's parent; a constant field match yields no attribute.
                if (navigation == declaration || navigation == declaration.getParent()) {
                    return attribute instanceof PsiField constant && isConstant(constant)
                        ? null
                        : new Attribute(navigation, owner);
                }
            }
            // The first support that returns a non-null list decides; later supports are never
            // consulted.
            return null;
        }
        return null;
    }
}
