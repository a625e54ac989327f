/*
 * Counts the distinct foreign attributes that a Kotlin declaration or class reads or writes. It
 * walks the PSI subtree, resolves each non-local name reference, and keeps targets that are stored
 * Kotlin properties or Java fields and methods owned by a class other than the measured one. The
 * measured class is the graph node of the element, lifted from a companion object to its outer
 * class, so companion members count as the class's own. When a class is measured, nested classes
 * that have their own row are skipped, so their accesses are not counted a second time.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.kdoc.psi.api.KDoc;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.name.FqName;
import org.jetbrains.kotlin.psi.KtAnnotationEntry;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtNameReferenceExpression;
import org.jetbrains.kotlin.psi.KtObjectDeclaration;
import org.jetbrains.kotlin.psi.KtParameter;
import org.jetbrains.kotlin.psi.KtPrimaryConstructor;
import org.jetbrains.kotlin.psi.KtProperty;
import org.jetbrains.kotlin.psi.KtTypeReference;
import org.jetbrains.kotlin.psi.KtValueArgumentName;

import stau.metro.metrics.psi.ForeignData;

/** Kotlin foreign-data access counts. */
final class KotlinForeignData {

    private KotlinForeignData() {}

    static int ofMethod(@NotNull KtDeclaration method) {
        // A method passes no nested set, so the walk enters every local or nested class in its
        // body.
        return count(method, null, designClass(KotlinGraph.nodeOf(method)));
    }

    static int ofClass(@NotNull KtClassOrObject aClass) {
        return count(
                aClass,
                Set.copyOf(KotlinRows.innerClassesWithRow(aClass)),
                designClass(KotlinGraph.nodeOf(aClass)));
    }

    private static int count(
            PsiElement root, @Nullable Set<KtClassOrObject> nested, @Nullable PsiClass measured) {
        // Keys go into a set, so repeated accesses count once: reading x three times and y once
        // gives 2.
        Set<PsiElement> keys = new HashSet<>();
        root.accept(new PsiRecursiveElementWalkingVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                // Returning without calling super prunes the whole subtree. Type references,
                // annotations, KDoc and named-argument labels hold names that are not data
                // accesses. Because && binds tighter than ||, the first test is "a nested row
                // class".
                if (element instanceof KtClassOrObject inner && nested != null && nested.contains(inner)
                        || element instanceof KtTypeReference
                        || element instanceof KtAnnotationEntry
                        || element instanceof KDoc
                                || element instanceof KtValueArgumentName) {
                    return;
                }
                if (element instanceof KtNameReferenceExpression name
                        && !KotlinCohesion.isLocal(name)) {
                    // A reference can resolve to several targets, and each one is tested on its
                    // own.
                    for (PsiElement target : KotlinTargets.of(name)) {
                        PsiElement key = foreignAttribute(target, measured);
                        if (key != null) keys.add(key);
                    }
                }
                // Children are still visited after the check, so references inside qualifiers and
                // arguments are counted too.
                super.visitElement(element);
            }
        });
        return keys.size();
    }

    private static @Nullable PsiElement foreignAttribute(PsiElement target, @Nullable PsiClass measured) {
        if (target instanceof PsiField || target instanceof PsiMethod) {
            // ForeignData supplies both the owning class and the deduplication key for fields and
            // methods seen from the Java side.
            ForeignData.Attribute attribute = ForeignData.attributeOf(target);
            return attribute != null && ForeignData.isForeign(attribute.owner(), measured)
                    ? attribute.key()
                    : null;
        }
        // A Kotlin target is an attribute only in two cases. It can be a val/var parameter whose
        // list sits in a primary constructor, or a non-local, non-const property that
        // KotlinMembers reports as stored. Plain parameters, locals and constants never count.
        boolean attribute =
                switch (target) {
                    case KtParameter parameter ->
                            parameter.hasValOrVar()
                                    && parameter.getParent() != null
                                    && parameter.getParent().getParent() instanceof KtPrimaryConstructor;
                    case KtProperty property ->
                            !property.isLocal()
                                    && !property.hasModifier(KtTokens.CONST_KEYWORD)
                                    && KotlinMembers.isStored(property);
                    default -> false;
                };
        // The cast holds because only the KtParameter and KtProperty cases can make attribute
        // true. A Kotlin attribute is its own key.
        return attribute && isForeign((KtDeclaration) target, measured) ? target : null;
    }

    private static boolean isForeign(KtDeclaration attribute, @Nullable PsiClass measured) {
        PsiClass node = designClass(KotlinGraph.nodeOf(attribute));
        // When the attribute has a graph node, the companion-lifted node alone decides
        // foreignness.
        if (node != null) return ForeignData.isForeign(node, measured);
        KtClassOrObject owner = PsiTreeUtil.getParentOfType(attribute, KtClassOrObject.class);
        // Without a node, the owner is named by its enclosing class or, for a top-level attribute,
        // by the file's package.
        FqName name = owner != null ? owner.getFqName() : attribute.getContainingKtFile().getPackageFqName();
        // A null name or a standard-library owner is never foreign.
        if (name == null || ForeignData.isStandardLibrary(name.asString() + ".")) return false;
        // A top-level attribute skips the class lookup, so compiled stays null and the attribute
        // counts as foreign.
        PsiClass compiled = owner == null
                ? null
                : JavaPsiFacade.getInstance(attribute.getProject())
                        .findClass(name.asString(), attribute.getResolveScope());
        // When no class of that name is found in the resolve scope, the attribute is treated as
        // foreign.
        return compiled == null || ForeignData.isForeign(compiled, measured);
    }

    private static @Nullable PsiClass designClass(@Nullable PsiClass node) {
        // A companion's node is swapped for its outer class's node. Any other node, or a companion
        // whose outer class has no node, is returned unchanged, and null stays null.
        if (node != null
                && node.getNavigationElement() instanceof KtObjectDeclaration object
                && object.isCompanion()) {
            KtClassOrObject outer = PsiTreeUtil.getParentOfType(object, KtClassOrObject.class);
            PsiClass outerNode = outer == null ? null : KotlinGraph.nodeOf(outer);
            if (outerNode != null) return outerNode;
        }
        return node;
    }
}
