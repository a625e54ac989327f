/*
 * Computes Kotlin idiom measures (not-null asserts, safe calls, elvis operators, lambdas,
 * scope-function nesting, suspend functions and extension receivers) per method row, per type row
 * and for the file-class row. Callers get a fresh measure by metric id through measure(); each
 * measure is a lambda that reads the file's rows from KotlinComputations.FileRows and writes
 * values or ratios to its output. The method counters walk the PSI of a KotlinCode with visitors
 * that prune skipped pieces, and the depth counters then climb parent links up to a code boundary.
 * The type counters walk each type's subtree and cut out nested types that are rows of their own,
 * so a nested type's elements are never counted twice. The two RowContribution constants instead
 * tally suspend and extension functions across a whole file.
 */
package stau.metro.metrics.kotlin;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.name.FqName;
import org.jetbrains.kotlin.psi.KtAnnotatedExpression;
import org.jetbrains.kotlin.psi.KtBinaryExpression;
import org.jetbrains.kotlin.psi.KtCallExpression;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtExpression;
import org.jetbrains.kotlin.psi.KtFile;
import org.jetbrains.kotlin.psi.KtLabeledExpression;
import org.jetbrains.kotlin.psi.KtLambdaExpression;
import org.jetbrains.kotlin.psi.KtNameReferenceExpression;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtParenthesizedExpression;
import org.jetbrains.kotlin.psi.KtPostfixExpression;
import org.jetbrains.kotlin.psi.KtSafeQualifiedExpression;
import org.jetbrains.kotlin.psi.KtValueArgument;

import stau.metro.core.LanguageMeasure;
import stau.metro.core.RowContribution;

/**
 * Idiom measures: use of Kotlin's null-safety, scope-function, and coroutine
 * idioms, on top of the standard per-method and per-type rows — plus their
 * whole-source contributions: counts of {@code suspend} functions and
 * extension functions.
 */
final class KotlinIdioms {

    /**
     * The per-element idiom measures: not-null asserts, safe calls, elvis
     * operators and not-null assertion density for methods and types;
     * scope-function depth, lambdas and lambda depth for methods; suspend
     * functions and extensions received for classes and interfaces.
     */
    private static final Map<String, Supplier<LanguageMeasure>> MEASURES = Map.ofEntries(
        Map.entry(KotlinMetrics.METHOD_NOT_NULL_ASSERTIONS.getId(),
            () -> KotlinComputations.codeMeasure(KotlinIdioms::notNullAssertions)),
        Map.entry(KotlinMetrics.METHOD_SAFE_CALLS.getId(),
            () -> KotlinComputations.codeMeasure(KotlinIdioms::safeCalls)),
        Map.entry(KotlinMetrics.METHOD_ELVIS_OPERATORS.getId(),
            () -> KotlinComputations.codeMeasure(KotlinIdioms::elvisOperators)),
        Map.entry(KotlinMetrics.METHOD_NOT_NULL_ASSERTION_DENSITY.getId(),
            KotlinIdioms::methodDensityMeasure),
        Map.entry(KotlinMetrics.METHOD_SCOPE_FUNCTION_DEPTH.getId(),
            () -> KotlinComputations.codeMeasure(KotlinIdioms::scopeFunctionDepth)),
        Map.entry(KotlinMetrics.METHOD_LAMBDAS.getId(),
            () -> KotlinComputations.codeMeasure(KotlinIdioms::lambdas)),
        Map.entry(KotlinMetrics.METHOD_LAMBDA_DEPTH.getId(),
            () -> KotlinComputations.codeMeasure(KotlinIdioms::lambdaDepth)),
        Map.entry(KotlinMetrics.CLASS_NOT_NULL_ASSERTIONS.getId(),
            () -> classCodeMeasure(KotlinIdioms::isNotNullAssertion)),
        Map.entry(KotlinMetrics.CLASS_SAFE_CALLS.getId(),
            () -> classCodeMeasure(KotlinIdioms::isSafeCall)),
        Map.entry(KotlinMetrics.CLASS_ELVIS_OPERATORS.getId(),
            () -> classCodeMeasure(KotlinIdioms::isElvis)),
        Map.entry(KotlinMetrics.CLASS_NOT_NULL_ASSERTION_DENSITY.getId(),
            KotlinIdioms::classDensityMeasure),
        Map.entry(KotlinMetrics.CLASS_SUSPEND_FUNCTIONS.getId(),
            () -> suspendFunctionsMeasure(KotlinComputations::isMeasuredClass, true)),
        Map.entry(KotlinMetrics.INTERFACE_SUSPEND_FUNCTIONS.getId(),
            () -> suspendFunctionsMeasure(KotlinComputations::isMeasuredInterface, false)),
        Map.entry(KotlinMetrics.CLASS_EXTENSIONS_RECEIVED.getId(),
            () -> extensionsReceivedMeasure(KotlinComputations::isMeasuredClass)),
        Map.entry(KotlinMetrics.INTERFACE_EXTENSIONS_RECEIVED.getId(),
            () -> extensionsReceivedMeasure(KotlinComputations::isMeasuredInterface)));

    /** The scope-function names whose receiver-lambda nesting the depth counts. */
    static final Set<String> SCOPE_FUNCTIONS
        = Set.of("let", "run", "with", "apply", "also");

    /** The package real standard-library functions live in. */
    private static final String STANDARD_LIBRARY_PACKAGE = "kotlin";

    /**
     * Holds only static members and constants, so it is never instantiated.
     */
    private KotlinIdioms() {
    }

    /**
     * This class's measure for the given metric id, or {@code null} if the
     * metric belongs to another class.
     */
    @Nullable
    static LanguageMeasure measure(@NotNull String metricId) {
        // Each call runs the supplier and so builds a new measure; an id this class does not own
        // gives null, which lets a caller try the other measure classes in turn.
        Supplier<LanguageMeasure> measure = MEASURES.get(metricId);
        return measure == null ? null : measure.get();
    }

    /** Not-null assertions ({@code !!}) in the method's complete code. */
    static int notNullAssertions(@NotNull KtDeclaration method) {
        // collect returns a set of distinct PSI elements, so its size is the number of separate !!
        // operators, with nothing counted twice.
        return collect(KotlinCode.of(method),
            KotlinIdioms::isNotNullAssertion).size();
    }

    /** Safe-call accesses ({@code a?.b}) in the method's complete code. */
    static int safeCalls(@NotNull KtDeclaration method) {
        return collect(KotlinCode.of(method),
            KotlinIdioms::isSafeCall).size();
    }

    /** Elvis operators ({@code ?:}) in the method's complete code. */
    static int elvisOperators(@NotNull KtDeclaration method) {
        return collect(KotlinCode.of(method),
            KotlinIdioms::isElvis).size();
    }

    /**
     * Lambdas in the method's complete code: lambda literals and
     * anonymous function literals.
     */
    static int lambdas(@NotNull KtDeclaration method) {
        return collect(KotlinCode.of(method),
            KotlinIdioms::isLambda).size();
    }

    /**
     * Nesting depth of the lambdas: the most lambdas nested in one another
     * within the method's code.
     */
    static int lambdaDepth(@NotNull KtDeclaration method) {
        // One KotlinCode is built and shared, so the same skip rules and boundary apply to both
        // the collecting walk and the depth climb.
        KotlinCode code = KotlinCode.of(method);
        // An empty set gives depth 0, and a lambda holding one inner lambda gives 2.
        return maxDepth(code, collect(code, KotlinIdioms::isLambda));
    }

    /**
     * Scope-function nesting depth: the most {@code let}/{@code run}/
     * {@code with}/{@code apply}/{@code also} receiver lambdas nested in
     * one another.
     */
    static int scopeFunctionDepth(@NotNull KtDeclaration method) {
        KotlinCode code = KotlinCode.of(method);
        // Only lambdas passed to a resolved scope-function call enter this set; ordinary lambdas
        // stay out, so they neither add depth nor end a chain, because maxDepth climbs through
        // every ancestor.
        Set<PsiElement> scopes = new HashSet<>();
        code.accept(new PsiRecursiveElementWalkingVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                // Returning before super.visitElement prunes the whole skipped subtree, so calls
                // inside it are never examined.
                if (code.skips(element)) {
                    return;
                }
                if (element instanceof KtCallExpression call) {
                    List<KtLambdaExpression> lambdas = lambdasOf(call);
                    // The cheap lambda check runs first, so target resolution in
                    // isScopeFunctionCall is only tried for calls that actually pass a lambda.
                    if (!lambdas.isEmpty() && isScopeFunctionCall(call)) {
                        scopes.addAll(lambdas);
                    }
                }
                super.visitElement(element);
            }
        });
        return maxDepth(code, scopes);
    }

    /**
     * Whether the call is a standard scope function — by name and checked
     * against its target being the real standard-library function, so a
     * user's own {@code let} or {@code apply} does not count.
     */
    static boolean isScopeFunctionCall(@NotNull KtCallExpression call) {
        // The callee must be a plain name such as let; a qualified or computed callee makes the
        // call not count.
        if (!(call.getCalleeExpression()
            instanceof KtNameReferenceExpression callee)
            || !SCOPE_FUNCTIONS.contains(callee.getReferencedName())) {
            return false;
        }
        String name = callee.getReferencedName();
        // A single target that resolves to the standard function is enough; when nothing resolves
        // the loop finds no target and the call does not count.
        for (PsiElement target : KotlinTargets.of(callee)) {
            if (isStandardFunction(target, name)) {
                return true;
            }
        }
        return false;
    }

    /** Methods with the {@code suspend} modifier, for class and file roots. */
    static int suspendFunctions(@NotNull List<KtDeclaration> methods) {
        // Counts once per declaration in the list; an empty list gives 0.
        int suspend = 0;
        for (KtDeclaration method : methods) {
            if (isSuspend(method)) {
                suspend++;
            }
        }
        return suspend;
    }

    /** Whether the declaration carries the {@code suspend} modifier. */
    static boolean isSuspend(@NotNull KtDeclaration method) {
        // Only named functions can qualify, so property accessors and other declarations always
        // give false.
        return method instanceof KtNamedFunction function
            && function.hasModifier(KtTokens.SUSPEND_KEYWORD);
    }

    /** Whether the declaration is a function with a receiver type. */
    static boolean isExtension(@NotNull KtDeclaration method) {
        // A receiver type reference, as in fun String.shout(), marks an extension; a function
        // without a receiver never counts.
        return method instanceof KtNamedFunction function
            && function.getReceiverTypeReference() != null;
    }

    /** Lambda literals and anonymous function literals. */
    static boolean isLambda(@NotNull PsiElement element) {
        // Anonymous functions are recognised by KotlinContributions, so this class and that one
        // share a single definition of them.
        return element instanceof KtLambdaExpression
            || KotlinContributions.isAnonymousFunction(element);
    }

    /** A not-null assertion: the postfix {@code !!} operator. */
    private static boolean isNotNullAssertion(PsiElement element) {
        // The token check tells !! apart from other postfix operators such as ++ and --.
        return element instanceof KtPostfixExpression postfix
            && postfix.getOperationToken() == KtTokens.EXCLEXCL;
    }

    /** A safe-call access: the receiver-dot-null-check operator {@code ?.}. */
    private static boolean isSafeCall(PsiElement element) {
        return element instanceof KtSafeQualifiedExpression;
    }

    /** An elvis operator: the binary {@code ?:}. */
    private static boolean isElvis(PsiElement element) {
        // Delegating the elvis test to KotlinCyclomaticComplexity keeps this count in step with
        // the elvis branches that class counts.
        return element instanceof KtBinaryExpression binary
            && KotlinCyclomaticComplexity.isElvis(binary);
    }

    /**
     * Whether the target is the standard-library scope function itself: a
     * Kotlin function named {@code kotlin.<name>}, or a Java-view method of
     * that name in a class of the {@code kotlin} package.
     */
    private static boolean isStandardFunction(PsiElement target, String name) {
        // For a Kotlin target the full name must match exactly: a call to let counts when it
        // resolves to kotlin.let and not when it resolves to a function named util.let.
        if (target instanceof KtNamedFunction function) {
            FqName fqName = function.getFqName();
            return fqName != null
                && fqName.asString().equals(STANDARD_LIBRARY_PACKAGE + "." + name);
        }
        // A Java-view target has to carry the same method name as well, so a differently named
        // method in the kotlin package is rejected.
        if (target instanceof PsiMethod method
            && method.getName().equals(name)) {
            PsiClass owner = method.getContainingClass();
            // A method with no containing class, or a class with no qualified name, gives null
            // here and so is not treated as standard.
            String qualifiedName = owner == null ? null : owner.getQualifiedName();
            // Only the exact package counts: an owner named kotlin.A has package kotlin and
            // matches, while kotlin.sub.A has package kotlin.sub and does not.
            return qualifiedName != null && StringUtil.getPackageName(qualifiedName).equals(
                STANDARD_LIBRARY_PACKAGE);
        }
        // Any other kind of target, for example a variable, is never a standard function.
        return false;
    }

    /**
     * The lambda literals among a call's arguments — a lambda may be wrapped
     * in parenthesized, labeled, or annotated forms.
     */
    private static List<KtLambdaExpression> lambdasOf(KtCallExpression call) {
        List<KtLambdaExpression> lambdas = new ArrayList<>();
        // Both parenthesized arguments and trailing lambdas are read through getValueArguments.
        for (KtValueArgument argument : call.getValueArguments()) {
            KtExpression expression = argument.getArgumentExpression();
            // Wrappers are peeled repeatedly in any order, so label@ ({ ... }) yields its lambda
            // after two steps; a null base expression matches no branch and stops the loop.
            while (true) {
                if (expression instanceof KtLabeledExpression labeled) {
                    expression = labeled.getBaseExpression();
                }
                else if (expression instanceof KtAnnotatedExpression annotated) {
                    expression = annotated.getBaseExpression();
                }
                else if (expression
                    instanceof KtParenthesizedExpression parenthesized) {
                    expression = parenthesized.getExpression();
                }
                else {
                    break;
                }
            }
            // Only lambda literals are kept, so anonymous functions and function references passed
            // to a scope function add no scope depth.
            if (expression instanceof KtLambdaExpression lambda) {
                lambdas.add(lambda);
            }
        }
        return lambdas;
    }

    /**
     * The longest chain of the counted elements nested in one another: each
     * counted element's depth is one plus the counted elements among its
     * ancestors up to a scope boundary, with nesting found through the
     * tree — through skipped pieces too.
     */
    private static int maxDepth(KotlinCode code, Set<PsiElement> levels) {
        // Each counted element climbs its own parents, so with lambdas A, B and C nested in that
        // order, C sees B and A and gets depth 3, and the result is 3.
        int max = 0;
        for (PsiElement level : levels) {
            int depth = 1;
            PsiElement parent = level.getParent();
            // The climb stops at the code's boundary or at the tree root (null), so counted
            // elements outside this code's boundary never add depth.
            while (parent != null && !code.isBoundary(parent)) {
                if (levels.contains(parent)) {
                    depth++;
                }
                parent = parent.getParent();
            }
            max = Math.max(max, depth);
        }
        return max;
    }

    /**
     * Collects the elements satisfying {@code counted} in the code, leaving
     * out the pieces the code skips.
     */
    private static Set<PsiElement> collect(
        KotlinCode code, Predicate<PsiElement> counted) {
        // Results go into a set, which makes the counts based on it independent of visit order and
        // free of duplicates.
        Set<PsiElement> found = new HashSet<>();
        code.accept(new PsiRecursiveElementWalkingVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                // A skipped element is neither tested nor descended into, so matches inside it are
                // left out.
                if (code.skips(element)) {
                    return;
                }
                if (counted.test(element)) {
                    found.add(element);
                }
                super.visitElement(element);
            }
        });
        return found;
    }

    /**
     * Counts the elements satisfying {@code counted} in the roots' subtrees,
     * stopping at subtrees {@code skip} marks (below their roots).
     */
    private static int count(
        List<? extends PsiElement> roots, Predicate<PsiElement> counted,
        Predicate<PsiElement> skip) {
        // A one-element array lets the anonymous visitor add to a total it cannot reassign as a
        // local.
        int[] count = {0};
        for (PsiElement root : roots) {
            root.accept(new PsiRecursiveElementWalkingVisitor() {
                @Override
                public void visitElement(@NotNull PsiElement element) {
                    // The root itself is exempt from skip, so a type row that is its own root is
                    // still walked while nested rows below it are cut off.
                    if (element != root && skip.test(element)) {
                        return;
                    }
                    if (counted.test(element)) {
                        count[0]++;
                    }
                    super.visitElement(element);
                }
            });
        }
        return count[0];
    }

    /**
     * Counts the elements satisfying {@code counted} in the type, with the
     * nested type declarations among the rows cut out of the count.
     */
    private static int ownCount(KtClassOrObject aClass,
        Set<KtClassOrObject> rows, Predicate<PsiElement> counted) {
        // Only nested types that are rows are cut out; a nested type that is not in rows stays
        // part of the outer count.
        return count(List.of(aClass), counted,
            element -> element instanceof KtClassOrObject nested
                && rows.contains(nested));
    }

    /**
     * Counts the elements satisfying {@code counted} in all of the file
     * class's code roots.
     */
    private static int fileClassCount(
        KtFile file, Predicate<PsiElement> counted) {
        // The skip predicate always answers false, so every root of the file class is walked
        // completely.
        return count(KotlinCode.ofFileClass(file).roots(), counted,
            element -> false);
    }

    /**
     * One measure counting elements off each type row's code — nested
     * declarations never added to the outer count — plus the file-class row.
     */
    private static LanguageMeasure classCodeMeasure(
        Predicate<PsiElement> counted) {
        // The measure builds its rows lazily, once per file it runs on, and does nothing until it
        // is invoked.
        return (file, context, out) -> {
            KotlinComputations.FileRows rows
                = KotlinComputations.FileRows.of(file, context);
            Map<KtClassOrObject, String> classes = rows.classes();
            for (Map.Entry<KtClassOrObject, String> row : classes.entrySet()) {
                // All class rows are passed to ownCount as cut points, even the ones not measured
                // here, so those rows still drop out of an outer type's count.
                if (KotlinComputations.isMeasuredClass(row.getKey())) {
                    out.value(row.getValue(), row.getKey(),
                        ownCount(row.getKey(), classes.keySet(), counted));
                }
            }
            String fileClass = rows.fileClass();
            // When the file has no file-class row, fileClass is null and no file-level value is
            // written.
            if (fileClass != null) {
                out.value(fileClass, file,
                    fileClassCount((KtFile) file, counted));
            }
        };
    }

    /**
     * A suspend-function count per type row for the given type test, plus
     * the file-class row when asked for.
     */
    private static LanguageMeasure suspendFunctionsMeasure(
        Predicate<KtClassOrObject> measured, boolean fileClass) {
        // Per-type rows are left to classMeasure, which counts suspend functions among each type's
        // methods.
        LanguageMeasure classes = KotlinComputations.classMeasure(measured,
            aClass -> suspendFunctions(KotlinRows.methodsOf(aClass)));
        return (file, context, out) -> {
            classes.measure(file, context, out);
            // The interface variant passes false, so it never writes a file-class row and never
            // builds FileRows for one.
            String key = fileClass
                ? KotlinComputations.FileRows.of(file, context).fileClass()
                : null;
            if (key != null) {
                out.value(key, file,
                    suspendFunctions(KotlinRows.fileClassMethodsOf((KtFile) file)));
            }
        };
    }

    /** A not-null-assertion density per method, 0 for a lineless method. */
    private static LanguageMeasure methodDensityMeasure() {
        return (file, context, out) -> {
            for (Map.Entry<KtDeclaration, String> row
                : KotlinComputations.FileRows.of(file, context).methods().entrySet()) {
                KtDeclaration method = row.getKey();
                // Abstract methods get no value at all rather than 0, because their row is
                // skipped.
                if (KotlinComputations.isAbstract(method)) {
                    continue;
                }
                KotlinCode code = KotlinCode.of(method);
                // Comment-only lines are removed from the denominator: a 10-line method with 2
                // comment-only lines and 2 asserts gives a ratio of 2 over 8.
                int lines = code.lines() - code.commentOnlyLines();
                // A method with no remaining lines gets 0.0 directly instead of a ratio with a
                // zero denominator.
                if (lines == 0) {
                    out.value(row.getValue(), method, 0.0);
                }
                else {
                    out.ratio(row.getValue(), method, notNullAssertions(method),
                        lines);
                }
            }
        };
    }

    /**
     * A not-null-assertion density per type row and for the file class — the
     * assertion count over the source lines with the nested type rows'
     * bodies cut out, 0 for a lineless body.
     */
    private static LanguageMeasure classDensityMeasure() {
        return (file, context, out) -> {
            KotlinComputations.FileRows rows
                = KotlinComputations.FileRows.of(file, context);
            Map<KtClassOrObject, String> classes = rows.classes();
            for (Map.Entry<KtClassOrObject, String> row : classes.entrySet()) {
                KtClassOrObject aClass = row.getKey();
                if (!KotlinComputations.isMeasuredClass(aClass)) {
                    continue;
                }
                // These lines leave out nested types' bodies, matching ownCount, which leaves out
                // their asserts, so numerator and denominator cover the same code.
                double lines
                    = KotlinComputations.sourceLinesWithoutInnerClasses(aClass);
                // A body with no lines gets 0.0 rather than a ratio over zero.
                if (lines == 0.0) {
                    out.value(row.getValue(), aClass, 0.0);
                }
                else {
                    out.ratio(row.getValue(), aClass,
                        ownCount(aClass, classes.keySet(),
                            KotlinIdioms::isNotNullAssertion), lines);
                }
            }
            String fileClass = rows.fileClass();
            if (fileClass != null) {
                KotlinCode code = KotlinCode.ofFileClass((KtFile) file);
                // The file class's lines are counted the same way as a method's lines: total lines
                // minus comment-only lines.
                int lines = code.lines() - code.commentOnlyLines();
                if (lines == 0) {
                    out.value(fileClass, file, 0.0);
                }
                else {
                    // The numerator walks every file-class root, the same code whose lines make up
                    // the denominator.
                    out.ratio(fileClass, file,
                        fileClassCount((KtFile) file, KotlinIdioms::isNotNullAssertion), lines);
                }
            }
        };
    }

    /** An extension-functions-received count per type row. */
    private static LanguageMeasure extensionsReceivedMeasure(
        Predicate<KtClassOrObject> measured) {
        return (file, context, out) -> {
            // The per-type receiver counts come ready-made from the context's
            // KotlinExtensionReceivers input; this measure only looks them up.
            KotlinExtensionReceivers receivers = context.get(
                KotlinExtensionReceivers.INPUT);
            for (Map.Entry<KtClassOrObject, String> row
                : KotlinComputations.FileRows.of(file, context).classes().entrySet()) {
                // Types the predicate rejects get no value, which keeps class and interface counts
                // apart.
                if (measured.test(row.getKey())) {
                    out.value(row.getValue(), row.getKey(),
                        receivers.extensionsOf(row.getKey()));
                }
            }
        };
    }

    /** Counts the suspend functions in a Kotlin file. */
    static final RowContribution SUSPEND_FUNCTIONS
        = (file, context, tally) -> {
        // Registering the file's rows comes before the loop, so every row is present in the tally
        // even when the file holds no suspend function.
        tally.addRows(file);
        for (KtDeclaration method : KotlinRows.methods((KtFile) file)) {
            if (isSuspend(method)) {
                // Each suspend method adds 1 to its own row, and the tally combines those into
                // totals for the whole file.
                tally.add(method, 1);
            }
        }
    };

    /** Counts the extension functions in a Kotlin file. */
    static final RowContribution EXTENSION_FUNCTIONS
        = (file, context, tally) -> {
        // As in SUSPEND_FUNCTIONS, the rows are registered first and only functions with a
        // receiver type then add 1 each.
        tally.addRows(file);
        for (KtDeclaration method : KotlinRows.methods((KtFile) file)) {
            if (isExtension(method)) {
                tally.add(method, 1);
            }
        }
    };
}
