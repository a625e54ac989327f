/*
 * Collects Halstead counts while walking a PSI tree: each operator or operand found goes into a
 * set of distinct texts and into a running total, and the getters combine these into length,
 * vocabulary, difficulty, volume, effort and bugs. Operators come from binary, assignment,
 * conditional and unary operations, keywords, initialized declarations and resolved calls.
 * Operands come from variable references, literals, initialized variable names and whole
 * compile-time constants. The getters read what the walk has accumulated, and a second walk on the
 * same instance adds to the same totals.
 */
package stau.metro.metrics.complexity;

import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiConditionalExpression;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiKeyword;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiPolyadicExpression;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiUnaryExpression;
import com.intellij.psi.PsiVariable;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import stau.metro.metrics.psi.CodeText;
import stau.metro.metrics.psi.ConstantExpressions;
import stau.metro.metrics.psi.JavaWalkingVisitor;
import stau.metro.metrics.psi.MethodSignatures;

public class HalsteadVisitor extends JavaWalkingVisitor {
    /**
     * These hold distinct texts only; a repeated text raises the totals but not the set sizes.
     */
    private final Set<String> operators = new HashSet<>();
    private final Set<String> operands = new HashSet<>();

    private int operatorCount = 0;
    private int operandCount = 0;

    private void addOperator(String operator) {
        operatorCount++;
        operators.add(operator);
    }

    private void addOperand(String operand) {
        operandCount++;
        operands.add(operand);
    }

    /** An expression folded at compile time represents a single value: it is one operand, not its parts. */
    private boolean addIfConstant(PsiExpression expression) {
        if (!ConstantExpressions.isEvaluatedAtCompileTime(expression)) return false;
        addOperand(CodeText.withoutLayout(expression));
        return true;
    }

    @Override
    public void visitReferenceExpression(@NotNull PsiReferenceExpression expression) {
        // Only references that resolve to a variable count; method, type and unresolved references
        // add nothing.
        if (expression.resolve() instanceof PsiVariable && !isQualifierOfVariable(expression)) {
            addOperand(CodeText.withoutLayout(expression));
        }
        super.visitReferenceExpression(expression);
    }

    // In `a.b.c` only the full reference counts: a qualifier of a longer variable reference is not an operand of its own.
    private static boolean isQualifierOfVariable(PsiReferenceExpression expression) {
        if (!(expression.getParent() instanceof PsiReferenceExpression parent)) return false;
        // In `a.b.c` where each part is a field, `a` and `a.b` are skipped and `a.b.c` counts
        // once; in `a.b.m()`, `a.b` still counts because its parent resolves to a method.
        return parent.getQualifierExpression() == expression && (parent.resolve() instanceof PsiVariable);
    }

    @Override
    public void visitVariable(@NotNull PsiVariable variable) {
        // An initialized declaration counts as an assignment: one = operator and the variable's
        // name as an operand.
        if (variable.getInitializer() != null) {
            addOperator("=");
            addOperand(variable.getName());
        }
        super.visitVariable(variable);
    }

    /**
     * The literal's text is used as written, so `1` and `1L` are different operands; super is not
     * called.
     */
    public void visitLiteralExpression(@NotNull PsiLiteralExpression expression) {
        addOperand(expression.getText());
    }

    @Override
    public void visitAnnotation(@NotNull PsiAnnotation annotation) {
        // Annotations are skipped entirely.
    }

    @Override
    public void visitPolyadicExpression(@NotNull PsiPolyadicExpression expression) {
        // Returning before super keeps the literals inside a folded constant such as `60 * 60`
        // from also counting as separate operands.
        if (addIfConstant(expression)) return;
        PsiExpression[] operands = expression.getOperands();
        // A token sits before every operand but the first, so `a + b - c` adds + and -.
        for (int i = 1; i < operands.length; i++) {
            PsiJavaToken token = expression.getTokenBeforeOperand(operands[i]);
            if (token != null) addOperator(token.getText());
        }
        super.visitPolyadicExpression(expression);
    }

    @Override
    public void visitAssignmentExpression(@NotNull PsiAssignmentExpression expression) {
        addOperator(expression.getOperationSign().getText());
        super.visitAssignmentExpression(expression);
    }

    @Override
    public void visitConditionalExpression(@NotNull PsiConditionalExpression expression) {
        if (addIfConstant(expression)) return;
        // A ternary that is not constant is one ?: operator; super walks its condition and
        // branches.
        addOperator("?:");
        super.visitConditionalExpression(expression);
    }

    @Override
    public void visitUnaryExpression(@NotNull PsiUnaryExpression expression) {
        if (addIfConstant(expression)) return;
        addOperator(expression.getOperationSign().getText());
        super.visitUnaryExpression(expression);
    }

    @Override
    public void visitKeyword(@NotNull PsiKeyword psiKeyword) {
        addOperator(psiKeyword.getText());
        super.visitKeyword(psiKeyword);
    }

    @Override
    public void visitMethodCallExpression(@NotNull PsiMethodCallExpression callExpression) {
        // The resolved callee's short signature is the operator.
        PsiMethod method = callExpression.resolveMethod();
        // An unresolved call adds no operator, but its arguments are still walked.
        if (method != null) addOperator(MethodSignatures.shortOf(method));
        super.visitMethodCallExpression(callExpression);
    }

    public int getLength() {
        return operatorCount + operandCount;
    }

    public int getVocabulary() {
        return operators.size() + operands.size();
    }

    public double getDifficulty() {
        if (operands.isEmpty()) {
            return 0;
        }
        // Difficulty is (distinct operators / 2) × (operand uses / distinct operands); e.g. 4
        // distinct operators and 6 uses of 3 distinct operands give 2 × 2 = 4.
        return (operators.size() / 2.0) * ((double) operandCount / operands.size());
    }

    public double getVolume() {
        int vocabulary = getVocabulary();
        if (vocabulary == 0) {
            return 0;
        }
        // Volume is length × log2(vocabulary); length 16 with vocabulary 8 gives 16 × 3 = 48.
        return getLength() * StrictMath.log(vocabulary) / StrictMath.log(2);
    }

    public double getEffort() {
        return getDifficulty() * getVolume();
    }

    public double getBugs() {
        // Effort 27000 gives 27000^(2/3) / 3000 = 900 / 3000 = 0.3.
        return StrictMath.pow(getEffort(), 2.0 / 3.0) / 3000;
    }
}
