/*
 * Finds the Kotlin named functions whose declaring class (or file, for top-level functions) has a
 * node in the file's graph, but which none of that node's methods navigate back to. These are the
 * hidden functions. The per-file set is built once and cached, and the other helpers here ask it
 * through isHidden. The rest locate a function's owner and node, and use the Kotlin analysis API
 * to resolve overrides in both directions, so hidden functions can be linked to super calls,
 * inherited members and overriding functions.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.analysis.api.KaSession;
import org.jetbrains.kotlin.analysis.api.session.AnalyzeKt;
import org.jetbrains.kotlin.analysis.api.symbols.KaCallableSymbol;
import org.jetbrains.kotlin.analysis.api.symbols.KaClassSymbol;
import org.jetbrains.kotlin.analysis.api.symbols.KaNamedFunctionSymbol;
import org.jetbrains.kotlin.analysis.api.symbols.KaSymbolModality;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.psi.KtClassBody;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtEnumEntry;
import org.jetbrains.kotlin.psi.KtFile;
import org.jetbrains.kotlin.psi.KtNamedFunction;

import stau.metro.metrics.dependency.InheritorMap;

/**
 * Kotlin functions whose class is a node in the graph but which no node exposes
 * as a method: hidden functions.
 */
final class KotlinHiddenFunctions {
    private KotlinHiddenFunctions() {}

    /** {@code true} if {@code method} is a named function of a source file that no graph node exposes. */
    static boolean isHidden(@NotNull KtDeclaration method) {
        //noinspection ConstantValue
        return method instanceof KtNamedFunction function
               && function.getContainingFile() instanceof KtFile file
               && !file.isCompiled()
               && !file.isScript()
               && hidden(file).contains(function);
    }

    /**
     * The set is cached on the file and dropped on any PSI modification in the project, not only
     * edits to this file. It is wrapped unmodifiable because every caller shares the same cached
     * instance.
     */
    private static @NotNull Set<KtNamedFunction> hidden(@NotNull KtFile file) {
        return CachedValuesManager.getCachedValue(file, () -> CachedValueProvider.Result.create(
            Collections.unmodifiableSet(computeHidden(file)), PsiModificationTracker.MODIFICATION_COUNT));
    }

    private static Set<KtNamedFunction> computeHidden(KtFile file) {
        // Every method of every node is recorded by its navigation element, so a node method that
        // navigates to a Kotlin function marks that function as exposed rather than hidden.
        Set<PsiElement> seen = new HashSet<>();
        for (PsiClass node : KotlinGraph.nodes(file).values()) {
            for (PsiMethod method : node.getMethods()) {
                seen.add(method.getNavigationElement());
            }
        }
        Set<KtNamedFunction> hidden = new HashSet<>();
        // A function counts as hidden only if it has a name, no node exposes it, and nodeOf finds
        // a node for it. Local functions, enum-entry functions and functions of classes without a
        // node are therefore never hidden.
        for (KtDeclaration method : KotlinRows.methods(file)) {
            if (method instanceof KtNamedFunction function
                && function.getName() != null
                && !seen.contains(function)
                && nodeOf(function) != null) {
                hidden.add(function);
            }
        }
        return hidden;
    }

    /// The node of the class that declares `function`, or `null` when the file's
    /// graph has no such class
    ///
    /// Also `null` for a function nested in another function.
    static @Nullable PsiClass nodeOf(@NotNull KtNamedFunction function) {
        //noinspection ConstantValue
        PsiFile containingFile = function.getContainingFile();
        // Compiled and script files get no node, which matches the same exclusions in isHidden.
        if (!(containingFile instanceof KtFile file) || file.isCompiled() || file.isScript()) {
            return null;
        }
        PsiElement parent = function.getParent();
        //noinspection ConstantValue
        if (parent == file) {
            // Top-level functions: the graph keys their node by the file itself.
            return KotlinGraph.nodes(file).get(file);
        }
        // ownerOf returns null for a function nested in another function or in an enum entry, so
        // those yield no node.
        KtClassOrObject owner = ownerOf(function);
        return owner == null ? null : KotlinGraph.nodes(file).get(owner);
    }

    /// The class or object that declares `function` directly, `null` for one
    /// nested in another function, declared at top level or in an enum entry
    static @Nullable KtClassOrObject ownerOf(@NotNull KtNamedFunction function) {
        //noinspection ConstantValue
        return function.getParent() instanceof KtClassBody body
               && body.getParent() instanceof KtClassOrObject owner
               && !(owner instanceof KtEnumEntry) ? owner : null;
    }

    /// The hidden functions `aClass` declares, in source order
    static @NotNull List<KtNamedFunction> declaredIn(@NotNull KtClassOrObject aClass) {
        List<KtNamedFunction> hidden = new ArrayList<>();
        // Only direct declarations are scanned, so functions of nested classes are not included.
        // Each isHidden check is a lookup in the cached per-file set.
        for (KtDeclaration declaration : aClass.getDeclarations()) {
            if (declaration instanceof KtNamedFunction function && isHidden(function)) {
                hidden.add(function);
            }
        }
        return hidden;
    }

    static boolean isPrivate(@NotNull KtNamedFunction function) {
        // Only an explicit private modifier counts; default visibility is treated as non-private.
        return function.hasModifier(KtTokens.PRIVATE_KEYWORD);
    }

    /// The declarations `function` overrides directly, each with whether it is
    /// abstract; empty unless `function` is marked `override`
    static @NotNull List<Super> supers(@NotNull KtNamedFunction function) {
        // Returning early skips the costly analysis session for functions that cannot override
        // anything.
        if (!function.hasModifier(KtTokens.OVERRIDE_KEYWORD)) {
            return List.of();
        }
        return AnalyzeKt.analyze(function, (KaSession session) -> {
            List<Super> supers = new ArrayList<>();
            // Only direct supers are returned, not the whole chain above them.
            Iterator<KaCallableSymbol> overridden = session.getDirectlyOverriddenSymbols(
                session.getSymbol(function)).iterator();
            while (overridden.hasNext()) {
                // Fake overrides stand for the declaration they were copied from.
                KaCallableSymbol symbol = session.getFakeOverrideOriginal(overridden.next());
                PsiElement declaration = symbol.getPsi();
                // Overridden symbols with no PSI declaration are skipped, so the list can be
                // shorter than the set of symbols.
                if (declaration != null) {
                    supers.add(new Super(declaration, symbol.getModality()
                                                      == KaSymbolModality.ABSTRACT));
                }
            }
            return supers;
        });
    }

    /// `true` if any declaration `function` overrides directly is not abstract
    static boolean hasConcreteSuper(@NotNull KtNamedFunction function) {
        // An empty list, as for a non-override function, gives false.
        for (Super overridden : supers(function)) {
            if (!overridden.isAbstract()) {
                return true;
            }
        }
        return false;
    }

    /// What a `super` call in `declaration` may reach: Java methods, the graph
    /// methods of Kotlin functions, or hidden Kotlin functions
    ///
    /// Empty for anything but a Kotlin function.
    static @NotNull List<PsiElement> callSupers(@NotNull PsiElement declaration) {
        if (declaration instanceof KtNamedFunction function) {
            List<PsiElement> supers = new ArrayList<>();
            for (Super overridden : supers(function)) {
                // A Kotlin super maps to its graph method when KotlinGraph has one. Otherwise it
                // is kept as a function only if it is hidden, and dropped if neither holds. Any
                // other declaration kind falls to the default branch and is ignored.
                switch (overridden.declaration()) {
                    case PsiMethod method -> supers.add(method);
                    case KtNamedFunction kotlin -> {
                        PsiMethod method = KotlinGraph.methodOf(kotlin);
                        if (method != null) {
                            supers.add(method);
                        } else if (isHidden(kotlin)) {
                            supers.add(kotlin);
                        }
                    }
                    default -> {}
                }
            }
            return supers;
        }
        return List.of();
    }

    /// The non-private hidden functions `aClass` inherits from its supertypes
    static @NotNull List<KtNamedFunction> inherited(@NotNull KtClassOrObject aClass,
                                                    @NotNull PsiClass node) {
        // Analysis is costly: only run it when some supertype declares one.
        if (!supertypesHideFunctions(node)) {
            return List.of();
        }
        return AnalyzeKt.analyze(aClass, (KaSession session) -> {
            List<KtNamedFunction> inherited = new ArrayList<>();
            KaClassSymbol symbol = session.getClassSymbol(aClass);
            if (symbol == null) {
                return inherited;
            }
            // The member scope includes inherited callables, not just those aClass declares
            // itself.
            Iterator<KaCallableSymbol> members = session.getMemberScope(symbol).getCallables().iterator();
            while (members.hasNext()) {
                KaCallableSymbol member = members.next();
                if (!(member instanceof KaNamedFunctionSymbol)) {
                    continue;
                }
                // Inherited members appear as fake overrides of the supertype's declaration.
                PsiElement psi = session.getFakeOverrideOriginal(member).getPsi();
                // A function aClass declares, including one that overrides a supertype's, resolves
                // to aClass's own declaration and is excluded by the owner check. Only non-private
                // hidden supertype functions remain.
                if (psi instanceof KtNamedFunction function
                    && ownerOf(function) != aClass
                    && !isPrivate(function)
                    && isHidden(function)) {
                    inherited.add(function);
                }
            }
            return inherited;
        });
    }

    /// `true` if any Kotlin supertype of `node`, however far up, declares a
    /// hidden function that is not private
    private static boolean supertypesHideFunctions(PsiClass node) {
        // Breadth-first walk over all supertypes, Java ones included, so a Kotlin class above a
        // Java class is still reached. The visited set keeps a diamond hierarchy from being walked
        // twice, and the search stops at the first match.
        Set<PsiClass> visited = new HashSet<>();
        Deque<PsiClass> pending = new ArrayDeque<>(List.of(node.getSupers()));
        while (!pending.isEmpty()) {
            PsiClass supertype = pending.removeFirst();
            if (visited.add(supertype)) {
                //noinspection ConstantValue
                if (supertype.getNavigationElement() instanceof KtClassOrObject kotlin) {
                    for (KtNamedFunction function : declaredIn(kotlin)) {
                        if (!isPrivate(function)) {
                            return true;
                        }
                    }
                }
                pending.addAll(List.of(supertype.getSupers()));
            }
        }
        return false;
    }

    /// `true` if a subclass of `function`'s owner could override it
    static boolean isOverridable(@NotNull KtNamedFunction function) {
        KtClassOrObject owner = ownerOf(function);
        PsiClass node = nodeOf(function);
        // An example: `open fun f()` in a class whose node has the final modifier gives false. An
        // `override fun` without `final` in an open class gives true, because an override stays
        // open. In an interface, a function needs no modifier to count.
        return owner != null
               && node != null
               && !node.hasModifierProperty(PsiModifier.FINAL)
               && !isPrivate(function)
               && !function.hasModifier(KtTokens.FINAL_KEYWORD)
               && (
                   function.hasModifier(KtTokens.OPEN_KEYWORD)
                   || function.hasModifier(KtTokens.ABSTRACT_KEYWORD)
                   || function.hasModifier(KtTokens.OVERRIDE_KEYWORD)
                   || KotlinRows.isInterface(owner));
    }

    /// The Kotlin functions in inheritors of `function`'s class that override
    /// `function`
    static @NotNull List<KtNamedFunction> overriding(@NotNull KtNamedFunction function,
                                                     @NotNull InheritorMap inheritors) {
        // Without both a node and an owner there are no inheritors to search, so the result is
        // empty.
        PsiClass node = nodeOf(function);
        KtClassOrObject owner = ownerOf(function);
        if (node == null || owner == null) {
            return List.of();
        }
        // A matching name is not enough: ask the analysis what the candidate overrides.
        List<KtNamedFunction> overriding = new ArrayList<>();
        for (PsiClass inheritor : inheritors.getInheritors(node)) {
            //noinspection ConstantValue
            if (inheritor.getNavigationElement() instanceof KtClassOrObject kotlin) {
                // Only functions declared directly in Kotlin inheritors are considered. The
                // override modifier and the name are checked first, so analysis runs only for
                // plausible candidates.
                for (KtDeclaration declaration : kotlin.getDeclarations()) {
                    if (declaration instanceof KtNamedFunction candidate
                        && candidate.hasModifier(KtTokens.OVERRIDE_KEYWORD)
                        && function.getName().equals(candidate.getName())
                        && overrides(candidate, function)) {
                        overriding.add(candidate);
                    }
                }
            }
        }
        return overriding;
    }

    private static boolean overrides(KtNamedFunction candidate, KtNamedFunction function) {
        return AnalyzeKt.analyze(candidate, (KaSession session) -> {
            // All overridden symbols are checked, not just direct ones, so an override several
            // levels below `function` still counts. Each symbol is mapped to its fake-override
            // original before being compared with `function`.
            Iterator<KaCallableSymbol> overridden = session.getAllOverriddenSymbols(session.getSymbol(
                candidate)).iterator();
            while (overridden.hasNext()) {
                if (function.equals(session.getFakeOverrideOriginal(overridden.next()).getPsi())) {
                    return true;
                }
            }
            return false;
        });
    }

    /// One declaration a function overrides directly, and whether it is abstract
    record Super(@NotNull PsiElement declaration, boolean isAbstract) {
    }
}
