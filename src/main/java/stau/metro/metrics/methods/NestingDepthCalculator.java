/*
 * Measures the maximum nesting depth of a non-abstract method by handing Nesting.deepest a level
 * function. Under that function each element adds at most two levels: one if it is a non-block
 * statement used as the body of an if or loop, and one if it opens its own level. Elements that
 * open a level are non-switch block statements, try, catch and synchronized bodies, and switches,
 * plus lambdas, classes and class-initializer bodies when nested code is counted. measure always
 * passes true for withNestedCode, while depthOf stays package-visible so other callers can choose.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiBlockStatement;
import com.intellij.psi.PsiCatchSection;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassInitializer;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiDoWhileStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiForStatement;
import com.intellij.psi.PsiForeachStatement;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiLambdaExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiSwitchBlock;
import com.intellij.psi.PsiSwitchExpression;
import com.intellij.psi.PsiSwitchLabeledRuleStatement;
import com.intellij.psi.PsiSwitchStatement;
import com.intellij.psi.PsiSynchronizedStatement;
import com.intellij.psi.PsiTryStatement;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.PsiWhileStatement;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.MethodTraits;

class NestingDepthCalculator implements MethodMeasure {
    @Override
    public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
        // Abstract methods produce no value rather than a depth of 0.
        if (!MethodTraits.isAbstract(method))
            out.value(depthOf(method, true));
    }

    /**
     * Returns the maximum nesting depth of the specified method.
     *
     * @param method          The method to analyze.
     * @param withNestedCode  {@code true} if the nesting depth shall consider classes, anonymous classes, class initializers, and lambdas; {@code false} to ignore them.
     *
     * @return The maximum nesting depth of this method.
     */
    static int depthOf(@NotNull PsiMethod method, boolean withNestedCode) {
        // the nesting level increases with each one of the following elements:
        // - curly braces of ifs/whiles/fors/switches/try/catch/synchronized/class/lambda
        // - else-if and case label do not increase the nesting level
        return Nesting.deepest(method, element -> levels(element, withNestedCode));
    }

    /** Returns the number of levels that are added when entering the specified element. */
    private static int levels(PsiElement element, boolean withNestedCode) {
        // Worked example: in if (a) x(); the if adds 0 and the brace-less x(); adds 1 here as its
        // then-branch, giving depth 1. That matches if (a) { x(); }, where the block statement
        // adds 1 through hasOwnLevel instead and its inner code block adds 0.
        return (isBodyWithoutBlock(element) ? 1 : 0)
             + (hasOwnLevel(element, withNestedCode) ? 1 : 0);
    }

    /** Returns {@code true} if the specified element is the body of some outer statement that is not a block. */
    private static boolean isBodyWithoutBlock(PsiElement element) {
        // Block statements are excluded because hasOwnLevel already counts them, and counting them
        // here as well would add two levels per braced body.
        if (element instanceof PsiStatement && !(element instanceof PsiBlockStatement)) {
            return switch (element.getParent()) {
                // An else branch that is itself an if statement adds nothing. As a result, if/else
                // if/else if chains stay at one level instead of growing deeper with each else.
                case PsiIfStatement       ifTest -> element == ifTest.getThenBranch() || (element == ifTest.getElseBranch() && !(element instanceof PsiIfStatement));
                case PsiForStatement      loop   -> element == loop.getBody();
                case PsiForeachStatement  loop   -> element == loop.getBody();
                case PsiWhileStatement    loop   -> element == loop.getBody();
                case PsiDoWhileStatement  loop   -> element == loop.getBody();
                // Covers a missing parent and any parent other than an if or a loop, such as a
                // plain code block.
                case null, default               -> false;
            };
        } else
            return false;
    }


    /** Returns {@code true} if the specified element opens a new nesting level. */
    private static boolean hasOwnLevel(PsiElement element, boolean withNestedCode) {
        // The PsiTypeParameter case must stay above the PsiClass case: a PsiTypeParameter is a
        // PsiClass, and Java rejects a pattern case dominated by an earlier one. Block statements
        // under a switch rule (case X -> { }) or directly inside a switch body add nothing,
        // because the switch itself already added a level.
        return switch (element) {
            // nesting level does not increase when descending into a switch label rule, only the statement in the case section does so
            case PsiBlockStatement blockStatement -> !(blockStatement.getParent() instanceof PsiSwitchLabeledRuleStatement)
                                            && !(blockStatement.getParent() instanceof PsiCodeBlock codeBlock && codeBlock.getParent() instanceof PsiSwitchBlock);

            // nesting level increases with each curly braces that opens a block below
            case PsiCodeBlock block -> {
                // Only these parents count here. A method body, a lambda body and the block under
                // an if or loop add nothing at this point, since their braces or their owner are
                // counted elsewhere. A class-initializer body counts only when nested code is
                // included.
                PsiElement parent = block.getParent();
                yield     parent instanceof PsiTryStatement
                        || parent instanceof PsiCatchSection
                        || parent instanceof PsiSynchronizedStatement
                        || (parent instanceof PsiClassInitializer && withNestedCode);
            }

            // nesting level increases with each switch
            case PsiSwitchStatement   _ -> true;
            // Switch statements and switch expressions both add exactly one level, however many
            // case sections they have.
            case PsiSwitchExpression  _ -> true;

            // extension: nesting level increases with each enclosed lambda expression
            case PsiLambdaExpression  _ -> withNestedCode;

            // type parameters are classes in the PSI but shall not increase the nesting level
            case PsiTypeParameter     _ -> false;

            // extensions: nesting level increases with each enclosed class
            case PsiClass             _ -> withNestedCode;

            // nesting level does not increase in any other case
            default -> false;
        };
    }
}
