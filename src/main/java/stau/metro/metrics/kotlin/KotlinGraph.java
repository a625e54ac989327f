/*
 * Maps each Kotlin source file's row classes, and the file itself, to the light PsiClass nodes
 * generated for them, and caches the map until the next PSI change. The other methods query that
 * map. nodeOf finds the nearest enclosing mapped class, methodOf and rowMethodOf match light
 * methods back to declarations by navigation element, and classesOf turns resolved reference
 * targets into source classes, expanding type aliases. Companion objects are folded into their
 * owning class for dependencies. Compiled files and scripts never get nodes.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCompiledElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.PsiTypes;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtElement;
import org.jetbrains.kotlin.psi.KtFile;
import org.jetbrains.kotlin.psi.KtObjectDeclaration;
import org.jetbrains.kotlin.psi.KtProperty;
import org.jetbrains.kotlin.psi.KtPropertyAccessor;
import org.jetbrains.kotlin.psi.KtTypeAlias;
import org.jetbrains.kotlin.psi.KtTypeParameter;
import org.jetbrains.kotlin.psi.KtTypeReference;

/** Source-linked Kotlin structure graph. */
final class KotlinGraph {

    private KotlinGraph() {}

    static @NotNull Map<PsiElement, PsiClass> nodes(@NotNull KtFile file) {
        // The cached map depends on the global modification count, so any PSI change in the
        // project forces a rebuild. It is wrapped unmodifiable because every caller shares the one
        // cached instance.
        return CachedValuesManager.getCachedValue(
                file,
                () -> CachedValueProvider.Result.create(
                        Collections.unmodifiableMap(computeNodes(file)),
                        PsiModificationTracker.MODIFICATION_COUNT));
    }

    static @Nullable PsiClass nodeOf(@NotNull PsiElement element) {
        PsiFile containing = element.getContainingFile();
        // Compiled files, scripts and non-Kotlin files have no nodes, so callers get null.
        if (!(containing instanceof KtFile file && !(file.isCompiled() || file.isScript()))) {
            return null;
        }
        Map<PsiElement, PsiClass> nodes = nodes(file);
        // Walks outward and returns the first enclosing class that has a node. Classes without a
        // row are passed over, so their members land on the nearest measured ancestor. The walk
        // stops before the file.
        for (PsiElement parent = element; parent != null && parent != file; parent = parent.getParent()) {
            if (parent instanceof KtClassOrObject) {
                PsiClass node = nodes.get(parent);
                if (node != null) return node;
            }
        }
        // Top-level declarations fall back to the file facade node, which exists only when the
        // file has a file-class row; otherwise the result is null.
        return nodes.get(file);
    }

    static @NotNull KtClassOrObject ownerOf(@NotNull KtClassOrObject aClass) {
        // A companion maps to its enclosing class, and any other class, or a companion with no
        // enclosing class, maps to itself.
        return aClass instanceof KtObjectDeclaration object
                        && object.isCompanion()
                        && PsiTreeUtil.getParentOfType(object, KtClassOrObject.class)
                                instanceof KtClassOrObject owner
                ? owner
                : aClass;
    }

    static @NotNull PsiClass dependencyNodeOf(@NotNull PsiClass aClass) {
        if (aClass.getNavigationElement() instanceof KtObjectDeclaration object
                && object.isCompanion()
                && object.getContainingFile() instanceof KtFile file
                && !(file.isCompiled() || file.isScript())) {
            // If the owning class has no row, and so no node, the companion's own light class is
            // kept.
            PsiClass owner = nodes(file).get(ownerOf(object));
            if (owner != null) return owner;
        }
        return aClass;
    }

    static @Nullable PsiMethod methodOf(@NotNull KtDeclaration method) {
        // Accessors get no method here; rowMethodOf resolves them instead.
        if (method instanceof KtPropertyAccessor) return null;
        PsiClass node = nodeOf(method);
        if (node == null) return null;
        if (method instanceof KtClassOrObject aClass) {
            // A class stands for its constructor. The light constructor is matched by navigation
            // element against the primary constructor when one exists, and otherwise against the
            // class declaration.
            PsiElement declaration =
                    aClass.getPrimaryConstructor() != null ? aClass.getPrimaryConstructor() : aClass;
            for (PsiMethod candidate : node.getConstructors()) {
                if (candidate.getNavigationElement() == declaration) return candidate;
            }
            return null;
        }
        // Matching is by identity of the navigation element, and the first match wins.
        for (PsiMethod candidate : node.getMethods()) {
            if (candidate.getNavigationElement() == method) return candidate;
        }
        return null;
    }

    static @Nullable PsiMethod rowMethodOf(@NotNull KtDeclaration method) {
        if (!(method instanceof KtPropertyAccessor accessor)) return methodOf(method);
        PsiClass node = nodeOf(accessor);
        if (node == null) return null;
        KtProperty property = accessor.getProperty();
        for (PsiMethod candidate : node.getMethods()) {
            PsiElement declaration = candidate.getNavigationElement();
            // The navigation element may be the property or the accessor. A void return marks the
            // setter: for var x: Int, the getter accessor picks the Int-returning method and the
            // setter picks the void one.
            if ((declaration == property || declaration == accessor)
                    && !candidate.isConstructor()
                    && PsiTypes.voidType().equals(candidate.getReturnType()) == accessor.isSetter()) {
                return candidate;
            }
        }
        return null;
    }

    static @NotNull List<PsiClass> classesOf(@NotNull PsiElement target) {
        return classesOf(target, new HashSet<>());
    }

    private static List<PsiClass> classesOf(PsiElement target, Set<KtTypeAlias> aliases) {
        // Compiled elements yield nothing, so only source classes are collected.
        if (target instanceof PsiCompiledElement) return List.of();
        // Case order matters. KtTypeAlias and KtTypeParameter are KtElements, so they must come
        // before the KtElement case, and PsiTypeParameter is a PsiClass, so it must come before
        // the PsiClass case.
        return switch (target) {
            case KtTypeAlias alias -> aliasClasses(alias, aliases);
            case KtTypeParameter ignored -> List.of();
            case KtElement kotlin -> single(nodeOf(kotlin));
            case PsiTypeParameter ignored -> List.of();
            case PsiClass aClass -> List.of(aClass);
            case PsiMember member -> single(member.getContainingClass());
            default -> List.of();
        };
    }

    private static List<PsiClass> single(@Nullable PsiClass aClass) {
        // Drops null and compiled classes, giving at most one class.
        return aClass == null || aClass instanceof PsiCompiledElement ? List.of() : List.of(aClass);
    }

    private static List<PsiClass> aliasClasses(KtTypeAlias alias, Set<KtTypeAlias> aliases) {
        KtTypeReference type = alias.getTypeReference();
        // aliases holds the aliases being expanded right now. Meeting one again means a cycle,
        // such as typealias A = B with typealias B = A, and it returns empty instead of recursing
        // forever.
        if (type == null || !aliases.add(alias)) return List.of();
        // The linked set keeps first-seen order and lists a class named twice in the aliased type
        // only once.
        Set<PsiClass> classes = new LinkedHashSet<>();
        type.accept(new PsiRecursiveElementWalkingVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                if (KotlinTargets.canHaveReferences(element)) {
                    for (PsiElement target : KotlinTargets.of(element)) {
                        classes.addAll(classesOf(target, aliases));
                    }
                }
                super.visitElement(element);
            }
        });
        // The alias is removed after expansion, so reaching it again by another path that is not a
        // cycle still expands it.
        aliases.remove(alias);
        return new ArrayList<>(classes);
    }

    private static Map<PsiElement, PsiClass> computeNodes(KtFile file) {
        Set<KtClassOrObject> rows = new HashSet<>(KotlinRows.classes(file));
        Map<PsiElement, PsiClass> nodes = new LinkedHashMap<>();
        // A breadth-first walk from the file's top-level light classes. Inner classes are queued
        // only under row classes, so classes nested in a non-row class never get nodes.
        Deque<PsiClass> pending = new ArrayDeque<>(List.of(file.getClasses()));
        while (!pending.isEmpty()) {
            PsiClass aClass = pending.removeFirst();
            PsiElement declaration = aClass.getNavigationElement();
            if (declaration instanceof KtFile) {
                if (KotlinRows.hasFileClassRow(file)) nodes.putIfAbsent(file, aClass);
            } else if (declaration instanceof KtClassOrObject row && rows.contains(row)) {
                // putIfAbsent keeps the first light class found for a declaration.
                nodes.putIfAbsent(row, aClass);
                pending.addAll(List.of(aClass.getInnerClasses()));
            }
        }
        return nodes;
    }
}
