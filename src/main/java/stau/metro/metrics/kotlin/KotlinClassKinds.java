/*
 * Classifies Kotlin classes and objects for aggregate metrics. The predicate constants name each
 * kind. isRoot and isLeaf judge a class's place in the hierarchy through the PsiClass node that
 * KotlinGraph keeps for each class of the file. They hand that node to the Java ClassKinds.ROOT
 * test or to the run's InheritorMap. Annotation classes are treated as interfaces throughout, so
 * they are never roots, leaves, abstract, concrete or top-level classes.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiModifier;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.psi.KtClass;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtFile;
import org.jetbrains.kotlin.psi.KtObjectDeclaration;
import org.jetbrains.kotlin.psi.KtSuperTypeCallEntry;
import org.jetbrains.kotlin.psi.KtSuperTypeListEntry;

import stau.metro.core.RunContext;
import stau.metro.metrics.aggregate.ClassKinds;
import stau.metro.metrics.dependency.InheritorMap;
import stau.metro.metrics.psi.TestSources;

final class KotlinClassKinds {
    static final Predicate<KtClassOrObject> ALL = (aClass) -> true;
    static final Predicate<KtClassOrObject> ABSTRACT = KotlinClassKinds::isAbstract;
    static final Predicate<KtClassOrObject> ANNOTATION = KotlinClassKinds::isAnnotation;
    static final Predicate<KtClassOrObject> ANONYMOUS = KotlinClassKinds::isAnonymous;
    static final Predicate<KtClassOrObject> CONCRETE = KotlinClassKinds::isConcrete;
    static final Predicate<KtClassOrObject> ENUM = KotlinClassKinds::isEnum;
    static final Predicate<KtClassOrObject> INTERFACE = KotlinClassKinds::isInterface;
    static final Predicate<KtClassOrObject> PRODUCT = TestSources::isProduction;
    static final Predicate<KtClassOrObject> TEST = TestSources::isTest;
    static final Predicate<KtClassOrObject> TEST_CASE = KotlinTests::isTestCase;
    /**
     * Top-level means declared directly in a file, so nested and local classes are excluded from
     * both top-level predicates.
     */
    static final Predicate<KtClassOrObject> TOP_LEVEL_CLASS = (aClass) -> !isInterface(aClass) && isTopLevel(aClass);
    static final Predicate<KtClassOrObject> TOP_LEVEL_INTERFACE = (aClass) -> isInterface(aClass) && isTopLevel(aClass);

    private KotlinClassKinds() {
    }

    static boolean isRoot(@NotNull KtClassOrObject aClass, @NotNull RunContext context) {
        if (isInterface(aClass)) {
            return false;
        }
        // A class that is absent from its file's graph falls back to the syntactic check below.
        PsiClass node = KotlinGraph.nodes(aClass.getContainingKtFile()).get(aClass);
        if (node != null) {
            return ClassKinds.ROOT.test(node, context);
        } else {
            // Without a graph node, a class is a root unless it calls a supertype constructor
            for (KtSuperTypeListEntry entry : aClass.getSuperTypeListEntries()) {
                // Only an entry with a constructor call, as in class A : B(), names a superclass.
                // A list of plain interface entries leaves the class a root.
                if (entry instanceof KtSuperTypeCallEntry) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * A class with no graph node counts as a leaf. Otherwise the node must be final, be an enum,
     * or have no direct subclass in InheritorMap.
     */
    static boolean isLeaf(@NotNull KtClassOrObject aClass, @NotNull RunContext context) {
        if (isInterface(aClass)) {
            return false;
        }
        PsiClass node = KotlinGraph.nodes(aClass.getContainingKtFile()).get(aClass);
        return node == null
            || node.hasModifierProperty(PsiModifier.FINAL)
            || node.isEnum()
            || !context.get(InheritorMap.INPUT).hasDirectSubclass(node);
    }

    private static boolean isInterface(@NotNull KtClassOrObject aClass) {
        return KotlinRows.isInterface(aClass) || KotlinRows.isAnnotation(aClass);
    }

    private static boolean isAnnotation(@NotNull KtClassOrObject aClass) {
        return KotlinRows.isAnnotation(aClass);
    }

    private static boolean isEnum(@NotNull KtClassOrObject aClass) {
        // Objects are KtObjectDeclaration rather than KtClass, so they are never enums.
        return aClass instanceof KtClass kClass && kClass.isEnum();
    }

    private static boolean isAnonymous(@NotNull KtClassOrObject aClass) {
        // Only object expressions are anonymous; named object declarations are not.
        return aClass instanceof KtObjectDeclaration object && object.isObjectLiteral();
    }

    /**
     * Sealed counts as abstract. Interfaces and enums never count as abstract, whatever their
     * modifiers.
     */
    private static boolean isAbstract(@NotNull KtClassOrObject aClass) {
        return !isInterface(aClass)
               && !isEnum(aClass)
               && (aClass.hasModifier(KtTokens.ABSTRACT_KEYWORD) || aClass.hasModifier(KtTokens.SEALED_KEYWORD));
    }

    private static boolean isConcrete(@NotNull KtClassOrObject aClass) {
        // Interface, enum, abstract and concrete split every class, so each class falls into
        // exactly one of them.
        return !isInterface(aClass) && !isEnum(aClass) && !isAbstract(aClass);
    }

    private static boolean isTopLevel(@NotNull KtClassOrObject aClass) {
        return aClass.getParent() instanceof KtFile;
    }

}
