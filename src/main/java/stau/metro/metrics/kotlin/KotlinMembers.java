/*
 * Models Kotlin members as the metrics see them: isStored decides whether a property has a backing
 * field, and that choice drives both the source-level attribute list and the public and functional
 * counts in weight. isWritten and attributeMembers work in the other direction: they start from a
 * non-physical light Java method or class, follow getNavigationElement back to the Kotlin
 * declaration, and map it onto the light members again. Each method reads the PSI afresh and keeps
 * no cache. namesField and isBackingField detect accessors that refer to the contextual field
 * identifier.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiTypes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.psi.KtAnnotated;
import org.jetbrains.kotlin.psi.KtAnnotationEntry;
import org.jetbrains.kotlin.psi.KtClass;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtElement;
import org.jetbrains.kotlin.psi.KtEnumEntry;
import org.jetbrains.kotlin.psi.KtFile;
import org.jetbrains.kotlin.psi.KtModifierListOwner;
import org.jetbrains.kotlin.psi.KtNameReferenceExpression;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtParameter;
import org.jetbrains.kotlin.psi.KtPrimaryConstructor;
import org.jetbrains.kotlin.psi.KtProperty;
import org.jetbrains.kotlin.psi.KtPropertyAccessor;
import org.jetbrains.kotlin.psi.KtQualifiedExpression;
import org.jetbrains.kotlin.psi.KtSecondaryConstructor;

/** The member model shared by the quick-metrics panes and the dependency graph. */
final class KotlinMembers {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private KotlinMembers() {}

    /**
     * Whether the property is abstract: explicitly, or as an interface member without
     * initializer, delegate or accessor body.
     */
    static boolean isAbstractProperty(@NotNull KtProperty property) {
        // An initializer or delegate supplies a value, so the property is never abstract, even
        // inside an interface.
        if (property.hasInitializer() || property.hasDelegate()) return false;
        for (KtPropertyAccessor accessor : property.getAccessors()) {
            if (accessor.hasBody()) return false;   // a `get() = 1`, or any custom accessor
        }
        // A member's parent is the class body and the body's parent is the class, so this tests
        // membership in an interface; for example, `interface I { val x: Int }` gives true.
        return property.hasModifier(KtTokens.ABSTRACT_KEYWORD)
                || property.getParent() != null && property.getParent().getParent() instanceof KtClass aClass
                && aClass.isInterface();
    }

    /** Whether the property has a backing field. */
    static boolean isStored(@NotNull KtProperty property) {
        // Extension properties, which have a receiver type, and abstract properties never get a
        // backing field.
        if (isAbstractProperty(property)
                || property.getReceiverTypeReference() != null) {
            return false;
        }
        if (property.hasInitializer() || property.hasDelegate()
                || property.hasModifier(KtTokens.LATEINIT_KEYWORD)) return true;
        KtPropertyAccessor getter = property.getGetter();
        // A missing getter, or one without a body, is the default getter, which reads the field;
        // for example, `val x: Int get() = 1` skips this and is decided by namesField.
        if (getter == null || !getter.hasBody()) return true;   // a default getter
        KtPropertyAccessor setter = property.getSetter();
        // A var with a default setter keeps its backing field.
        if (property.isVar() && (setter == null || !setter.hasBody())) return true;
        // Otherwise the property is stored only if an accessor names `field`.
        return namesField(getter) || setter != null && namesField(setter);
    }

    private static boolean namesField(KtPropertyAccessor accessor) {
        // The one-element array lets the anonymous visitor hand back its result, and stopWalking
        // ends the walk at the first match.
        boolean[] found = {false};
        // acceptChildren visits the accessor's children but not the accessor node itself.
        accessor.acceptChildren(new PsiRecursiveElementWalkingVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                if (element instanceof KtNameReferenceExpression reference && isBackingField(reference)) {
                    found[0] = true;
                    stopWalking();
                    return;
                }
                // Recursion into children happens only when the element did not match.
                super.visitElement(element);
            }
        });
        return found[0];
    }

    /**
     * A reference to the contextual backing field identifier: an unqualified `field` that does
     * not resolve to a parameter or a local variable.
     */
    static boolean isBackingField(@NotNull KtNameReferenceExpression reference) {
        if (!"field".equals(reference.getReferencedName())) return false;
        // As the selector of a qualified expression such as `this.field`, the name is an ordinary
        // member access.
        if (reference.getParent() instanceof KtQualifiedExpression qualified
                && qualified.getSelectorExpression() == reference) return false;
        // If resolution fails the target is null, and the reference is still treated as the
        // backing field.
        PsiElement target = reference.getReference() == null ? null : reference.getReference().resolve();
        // A `field` parameter or local is a plain name, not the contextual field identifier.
        if (target instanceof KtParameter || target instanceof KtProperty property && property.isLocal()) {
            return false;
        }
        return true;
    }

    /**
     * Returns val or var constructor parameters first, then stored properties, then enum entries,
     * so entries always come after every property; annotation class parameters are left out.
     */
    static @NotNull List<KtDeclaration> attributes(@NotNull KtClassOrObject aClass) {
        List<KtDeclaration> attributes = new ArrayList<>();
        for (KtParameter parameter : aClass.getPrimaryConstructorParameters()) {
            if (parameter.hasValOrVar() && !aClass.isAnnotation()) attributes.add(parameter);
        }
        for (KtDeclaration declaration : aClass.getDeclarations()) {
            if (declaration instanceof KtProperty property && isStored(property)) attributes.add(property);
        }
        // Enum entries are attributes too.
        for (KtDeclaration declaration : aClass.getDeclarations()) {
            if (declaration instanceof KtEnumEntry) attributes.add(declaration);
        }
        return attributes;
    }

    /**
     * Counts the public members and, among them, the functional ones: named functions and
     * properties without a backing field. A mutable property with a public setter counts twice,
     * once per accessor; constants and {@code @JvmField} properties count once.
     */
    static @NotNull Weight weight(@NotNull KtClassOrObject aClass) {
        // For example, `class C(val a: Int, var b: Int) { var c = 0; val d get() = 1; fun f() {}
        // }` gives members 1+2+2+1+1 = 7 and functional 2, from d and f; c is stored, so it adds
        // only to members.
        int members = 0, functional = 0;
        for (KtParameter parameter : aClass.getPrimaryConstructorParameters()) {
            if (parameter.hasValOrVar() && !aClass.isAnnotation() && isPublic(parameter)) {
                // Constructor properties always have a backing field, so they add to members but
                // never to functional.
                members += isJvmField(parameter) || !parameter.isMutable() ? 1 : 2;
            }
        }
        for (KtDeclaration declaration : aClass.getDeclarations()) {
            if (declaration instanceof KtProperty property && isPublic(property)) {
                if (property.hasModifier(KtTokens.CONST_KEYWORD) || isJvmField(property)) {
                    members++;
                } else {
                    KtPropertyAccessor setter = property.getSetter();
                    // A missing setter takes the property's own visibility, so it counts as
                    // public; `private set` leaves the pair at 1.
                    int pair = property.isVar() && (setter == null || isPublic(setter)) ? 2 : 1;
                    members += pair;
                    if (!isStored(property)) functional += pair;
                }
            } else if (declaration instanceof KtNamedFunction function
                    && function.getName() != null && isPublic(function)) {
                members++;
                functional++;
            }
        }
        return new Weight(functional, members);
    }

    record Weight(int functional, int members) {}

    /** Kotlin's default member visibility is public. */
    private static boolean isPublic(KtModifierListOwner declaration) {
        // Only explicit modifiers on the declaration itself are checked; the visibility of the
        // enclosing class is not considered.
        return !declaration.hasModifier(KtTokens.PRIVATE_KEYWORD)
                && !declaration.hasModifier(KtTokens.PROTECTED_KEYWORD)
                && !declaration.hasModifier(KtTokens.INTERNAL_KEYWORD);
    }

    private static boolean isJvmField(KtAnnotated declaration) {
        for (KtAnnotationEntry annotation : declaration.getAnnotationEntries()) {
            // Matching is by short name only, so any annotation written as JvmField counts,
            // whatever its package.
            if (annotation.getShortName() != null && "JvmField".equals(annotation.getShortName().asString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the light method is written in the Kotlin source it stands for; {@code null} when
     * the method is not a light view of Kotlin source.
     */
    static @Nullable Boolean isWritten(@NotNull PsiMethod method) {
        // A physical method comes from Java source, not from a light view.
        if (method.isPhysical()) return null;
        PsiElement declaration = method.getNavigationElement();
        // A method that navigates to itself has no Kotlin source behind it, and declarations from
        // compiled Kotlin files are excluded.
        if (declaration == method || !(declaration instanceof KtElement)
                || !(declaration.getContainingFile() instanceof KtFile file) || file.isCompiled()) {
            return null;
        }
        PsiClass owner = method.getContainingClass();
        if (owner == null) return false;
        // Abstract properties count as written; otherwise an accessor is written only when it
        // has a body.
        boolean written = switch (declaration) {
            case KtNamedFunction function -> function.getName() != null;
            case KtSecondaryConstructor ignored -> true;
            // A primary constructor counts only for the constructor methods that map to it.
            case KtPrimaryConstructor ignored -> method.isConstructor();
            case KtPropertyAccessor accessor -> accessor.hasBody();
            // isSetter picks the accessor: a void method is matched against the setter, and any
            // other method against the getter.
            case KtProperty property -> isAbstractProperty(property)
                    || (isSetter(method) ? property.getSetter() : property.getGetter()) instanceof KtPropertyAccessor a && a.hasBody();
            // In an annotation class, val parameters show up as methods of the light class.
            case KtParameter parameter -> owner.isAnnotationType() && parameter.hasValOrVar();
            default -> false;
        };
        // Written members count only in the class KotlinGraph.nodeOf maps their declaration to.
        // Among methods there that share the declaration, setter-ness and constructor-ness, the
        // first in getMethods order decides.
        if (written && owner.equals(KotlinGraph.nodeOf(declaration))) {
            // Of the methods sharing the declaration and signature kind, only the first one
            // counts as written.
            for (PsiMethod other : owner.getMethods()) {
                if (other.getNavigationElement() == declaration && isSetter(other) == isSetter(method)
                        && other.isConstructor() == method.isConstructor()) {
                    return other.equals(method);
                }
            }
            // Reached when the method is not found among its owner's methods; it then still counts
            // as written.
            return true;
        }
        return false;
    }

    /**
     * The attributes the light view of {@code node} exposes, when that class stands for Kotlin
     * source; {@code null} otherwise. For a file facade the attributes are the top-level stored
     * properties of every part file.
     */
    static @Nullable List<PsiMember> attributeMembers(@NotNull PsiClass node) {
        // Physical classes are Java source and are answered elsewhere.
        if (node.isPhysical()) return null;
        PsiElement declaration = node.getNavigationElement();
        List<KtDeclaration> attributes = new ArrayList<>();
        if (declaration instanceof KtClassOrObject aClass
                && !aClass.getContainingKtFile().isCompiled()) {
            attributes.addAll(attributes(aClass));
        } else if (declaration instanceof KtFile file && !file.isCompiled()) {
            // The facade's members can lead to several part files, so top-level stored properties
            // are gathered from each part file.
            for (KtFile part : filesOf(node, file)) {
                for (KtDeclaration topLevel : part.getDeclarations()) {
                    if (topLevel instanceof KtProperty property && isStored(property)) {
                        attributes.add(property);
                    }
                }
            }
        } else {
            return null;
        }
        // Attributes with no matching light member are dropped, so the list can be shorter than
        // the declarations.
        List<PsiMember> members = new ArrayList<>();
        for (KtDeclaration attribute : attributes) {
            PsiMember member = memberOf(attribute, node);
            if (member != null) members.add(member);
        }
        return members;
    }

    /**
     * The declaration file plus every source file the members of the facade lead to.
     */
    private static Set<KtFile> filesOf(PsiClass fileClass, KtFile declaration) {
        // A linked set removes repeated part files while keeping the declaration file first.
        Set<KtFile> files = new LinkedHashSet<>();
        files.add(declaration);
        List<PsiMember> members = new ArrayList<>(List.of(fileClass.getMethods()));
        members.addAll(List.of(fileClass.getFields()));
        for (PsiMember member : members) {
            if (member.getNavigationElement() instanceof KtElement element
                    && element.getContainingFile() instanceof KtFile file && !file.isCompiled()) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * A getter is preferred. Setters, constructors and componentN methods, which can navigate to
     * the same constructor parameter, are skipped. Fields are searched outward through the
     * enclosing classes, so a field placed on an outer class, such as a companion property's
     * backing field, is still found.
     */
    private static @Nullable PsiMember memberOf(KtDeclaration attribute, PsiClass node) {
        for (PsiMethod method : node.getMethods()) {
            if (method.getNavigationElement() == attribute && !method.isConstructor()
                    && !isSetter(method) && !COMPONENT.matcher(method.getName()).matches()) return method;
        }
        for (PsiClass aClass = node; aClass != null; aClass = aClass.getContainingClass()) {
            for (PsiField field : aClass.getFields()) {
                if (field.getNavigationElement() == attribute) return field;
            }
        }
        return null;
    }

    /**
     * Must match the whole method name, so component1 or component12 match but componentX does
     * not.
     */
    private static final Pattern COMPONENT =
            Pattern.compile("component\\d+");

    private static boolean isSetter(PsiMethod method) {
        // Any void method is treated as a setter, and any other method as a getter.
        return PsiTypes.voidType().equals(method.getReturnType());
    }
}
