/*
 * Counts tests and assertions in Kotlin spec classes. styleOf walks the resolved superclass chain
 * to the nearest known spec base and returns its Style. of then walks the class's initialization
 * code, skipping nested classes, and counts each call that ends in a lambda and whose callee
 * matches that style as one test. It adds the assertions KotlinTests finds in that lambda.
 * Matching accepts leaf names, the same names prefixed with x, string-literal callees in string
 * styles, and head.config(...) { } chains.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.psi.KtCallExpression;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtElement;
import org.jetbrains.kotlin.psi.KtExpression;
import org.jetbrains.kotlin.psi.KtLambdaArgument;
import org.jetbrains.kotlin.psi.KtLambdaExpression;
import org.jetbrains.kotlin.psi.KtPsiUtil;
import org.jetbrains.kotlin.psi.KtQualifiedExpression;
import org.jetbrains.kotlin.psi.KtSimpleNameExpression;
import org.jetbrains.kotlin.psi.KtStringTemplateExpression;
import org.jetbrains.kotlin.psi.KtValueArgument;

/**
 * Recognizes Kotest and Spek spec classes and counts their tests and
 * assertions. Such specs declare tests with lambdas in initializers instead
 * of {@code @Test} methods. For any class whose superclass chain reaches one
 * of the spec base classes below, each leaf call with a lambda body counts
 * as one test, together with the assertions found in that body.
 */
final class KotlinSpecs {

    private static final String KOTEST = "io.kotest.core.spec.style.";

    /**
     * leaves holds the callee names that declare a test; stringLeaf says whether a call whose
     * callee is a string literal, as in "name" { }, also declares one.
     */
    record Style(@NotNull Set<String> leaves,
                 boolean stringLeaf) {
        boolean isLeafName(@NotNull String name) {
            // Since && binds tighter than ||, the x check is a single alternative. For FunSpec,
            // "test" and "xtest" match, but "x" and "xit" do not, because the rest after x must
            // itself be a leaf.
            return leaves.contains(name) ||
                    name.length() > 1 && name.charAt(0) == 'x'
                            && leaves.contains(name.substring(1));
        }
    }

    /**
     * Spec base classes mapped to their leaf names: the call whose lambda
     * body runs the assertions.
     */
    static final Map<String, Style> STYLES = Map.of(
            KOTEST + "StringSpec",
            new Style(Set.of(), true),
            KOTEST + "FunSpec",
            new Style(Set.of("test"), false),
            KOTEST + "DescribeSpec",
            new Style(Set.of("it"), false),
            KOTEST + "BehaviorSpec",
            new Style(Set.of("then", "Then"), false),
            KOTEST + "ShouldSpec",
            new Style(Set.of("should"), false),
            KOTEST + "FreeSpec",
            new Style(Set.of(), true),
            KOTEST + "WordSpec",
            new Style(Set.of(), true),
            KOTEST + "FeatureSpec",
            new Style(Set.of("scenario"), false),
            KOTEST + "ExpectSpec",
            new Style(Set.of("expect"), false),
            "org.spekframework.spek2.Spek",
            new Style(Set.of("it", "test", "Given", "When", "Then",
                    "And"), false));

    /**
     * Callee name of a configuration call made on a leaf head, as in test("a").config(...) { }.
     */
    private static final String CONFIG = "config";

    /**
     * Test count and total assertion count of one spec class; NONE is the result for classes that
     * are not specs.
     */
    record Counts(int tests,
                       int assertions) {
        static final Counts NONE = new Counts(0, 0);
    }

    private KotlinSpecs() {
    }

    /**
     * The style of a spec class, or {@code null} when the class extends
     * none of the spec bases.
     */
    static @Nullable Style styleOf(@NotNull KtClassOrObject aClass) {
        // A class with no supertype entries cannot extend a spec base, so the graph lookup is
        // skipped.
        if (aClass.getSuperTypeListEntries().isEmpty()) {
            return null;
        }
        // The matching PsiClass comes from the map KotlinGraph builds for the containing file; a
        // class missing from it is not a spec.
        var node = KotlinGraph.nodes(
                        aClass.getContainingKtFile())
                .get(aClass);
        if (node == null || node.isInterface()
                || node.isAnnotationType() || node.isEnum()) {
            return null;
        }
        // seen.add fails on an already visited class, which ends the loop if the superclass chain
        // cycles back, including back to the class itself.
        var seen = new HashSet<PsiClass>();
        seen.add(node);
        for (var current = node.getSuperClass();
             current != null && seen.add(current);
             current = current.getSuperClass()) {
            // The nearest matching ancestor wins, and the class itself is never looked up, so a
            // spec base class has no style of its own.
            var style = STYLES.get(current.getQualifiedName());
            if (style != null) {
                return style;
            }
        }
        return null;
    }

    static @NotNull Counts of(@NotNull KtClassOrObject aClass) {
        var style = styleOf(aClass);
        if (style == null) {
            return Counts.NONE;
        }
        // An array lets the anonymous visitor update the counts; index 0 holds tests and index 1
        // holds assertions.
        var counts = new int[]{0, 0};
        // Only the parts KotlinRows returns are searched, so calls elsewhere in the class are not
        // counted.
        for (var part : KotlinRows.initializationOf(aClass)) {
            part.accept(new PsiRecursiveElementWalkingVisitor() {
                @Override
                public void visitElement(@NotNull PsiElement element) {
                    if (element instanceof KtClassOrObject) {
                        // Skip nested classes.
                        return;
                    }
                    if (element instanceof KtCallExpression call) {
                        var body = leafBody(call, style);
                        if (body != null) {
                            counts[0]++;
                            counts[1] += KotlinTests.assertionsIn(body);
                            // Not recursing keeps the walk out of the leaf's body, so a leaf
                            // nested in another leaf is not counted twice. Containers such as
                            // context in FunSpec are not leaves, so they fall through, and the
                            // leaves inside their lambdas are still found.
                            return;
                        }
                    }
                    super.visitElement(element);
                }
            });
        }
        return new Counts(counts[0], counts[1]);
    }

    private static @Nullable KtLambdaExpression leafBody(
            KtCallExpression call, Style style) {
        var body = lastLambda(call);
        // A call with no lambda body is rejected before its callee is examined.
        return body == null || !isLeaf(call, style) ? null : body;
    }

    private static boolean isLeaf(
            KtCallExpression call, Style style) {
        return switch (call.getCalleeExpression()) {
            // "a test" { ... } declares one test.
            case KtStringTemplateExpression ignored -> style.stringLeaf();
            // head.config(...) { ... } is a leaf when its head is one.
            case KtSimpleNameExpression callee
                    when CONFIG.equals(callee.getReferencedName())
                    && call.getParent() instanceof KtQualifiedExpression qualified
                    && qualified.getSelectorExpression() == call ->
                    isLeafHead(qualified.getReceiverExpression(), style);
            // A config callee that fails the guard above also lands here and is judged as an
            // ordinary name.
            case KtSimpleNameExpression callee ->
                    style.isLeafName(callee.getReferencedName());
            // Other callees, such as a parenthesized or qualified one, or none at all, never
            // count.
            case null, default -> false;
        };
    }

    /**
     * Judges the receiver of a config call: "a".config(...) { } counts in string styles, and
     * test("b").config(...) { } counts in FunSpec because test is a leaf name.
     */
    private static boolean isLeafHead(
            KtExpression head, Style style) {
        return switch (head) {
            case KtStringTemplateExpression ignored -> style.stringLeaf();
            case KtCallExpression headCall
                    when headCall.getCalleeExpression()
                    instanceof KtSimpleNameExpression callee ->
                    style.isLeafName(callee.getReferencedName());
            // Any other receiver, such as a variable holding a test, does not make the config call
            // a leaf.
            default -> false;
        };
    }

    /**
     * Prefers a lambda written after the parentheses; otherwise it accepts a lambda passed as the
     * last argument inside them, as in test("a", { }).
     */
    private static @Nullable KtLambdaExpression lastLambda(
            KtCallExpression call) {
        var lambdas = call.getLambdaArguments();
        if (!lambdas.isEmpty()) {
            // With several trailing lambdas, the last one is taken as the body.
            return lambdas.getLast().getLambdaExpression();
        }
        var arguments = call.getValueArguments();
        if (arguments.isEmpty()) {
            return null;
        }
        var last = arguments.getLast().getArgumentExpression();
        // Parentheses around the argument are stripped, so test("a", ({ })) still yields its
        // lambda.
        return last != null
                && KtPsiUtil.safeDeparenthesize(last) instanceof KtLambdaExpression lambda
                ? lambda : null;
    }

}
