/*
 * Computes NPath complexity for a Kotlin method. `KotlinCode.of` yields the roots to count and a
 * `skips` filter. Each root is counted by `PathCount.count` with `RULES`, and the per-root counts
 * are multiplied. `paths` supplies the formula for each branching Kotlin construct and returns
 * null for any other element type.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.psi.KtBinaryExpression;
import org.jetbrains.kotlin.psi.KtCatchClause;
import org.jetbrains.kotlin.psi.KtForExpression;
import org.jetbrains.kotlin.psi.KtIfExpression;
import org.jetbrains.kotlin.psi.KtSafeQualifiedExpression;
import org.jetbrains.kotlin.psi.KtTryExpression;
import org.jetbrains.kotlin.psi.KtWhenCondition;
import org.jetbrains.kotlin.psi.KtWhenEntry;
import org.jetbrains.kotlin.psi.KtWhenExpression;
import org.jetbrains.kotlin.psi.KtWhileExpressionBase;

import stau.metro.metrics.complexity.PathCount;

/**
 * Kotlin's NPath complexity: the number of acyclic execution paths through a method, using the
 * {@link PathCount} arithmetic.
 */
final class KotlinNPathComplexity {

	private static final PathCount.Rules RULES = KotlinNPathComplexity::paths;

	private KotlinNPathComplexity() {
	}

	static long calculate(@NotNull PsiElement method) {
		KotlinCode code = KotlinCode.of(method);
		// The count starts at 1, the neutral value for multiplication, so a method with no roots
		// has one path.
		long paths = 1;
		for (PsiElement root : code.roots()) {
			// Roots are in sequence, so their counts multiply; roots with 2 and 3 paths give 6.
			paths = PathCount.times(paths, PathCount.count(root, RULES, code::skips));
		}
		return paths;
	}

	private static @Nullable Long paths(@NotNull PsiElement element, @NotNull PathCount.Children children) {
		return switch (element) {
			// The condition contributes only its paths beyond one. For `if (a && b) x else y` with
			// plain operands this gives (2−1)+1+1 = 3.
			case KtIfExpression e -> PathCount.sum(
					children.of(e.getCondition()) - 1,
					children.of(e.getThen()),
					children.of(e.getElse())
			);
			// A loop adds one path for skipping its body.
			case KtWhileExpressionBase loop -> PathCount.sum(
					children.of(loop.getCondition()) - 1,
					children.of(loop.getBody()),
					1
			);
			case KtForExpression loop -> PathCount.sum(
					children.of(loop.getLoopRange()) - 1,
					children.of(loop.getBody()),
					1
			);
			// Both `&&`/`||` and elvis may skip the right operand, so the operand counts add up;
			// for plain `a ?: b` this gives 1+1 = 2.
			case KtBinaryExpression e when KotlinCyclomaticComplexity.isLogical(e)
					|| KotlinCyclomaticComplexity.isElvis(e) -> PathCount.sum(
					children.of(e.getLeft()),
					children.of(e.getRight())
			);
			// A safe call can stop at a null receiver, so receiver and selector counts are added
			// rather than multiplied.
			case KtSafeQualifiedExpression e -> PathCount.sum(
					children.of(e.getReceiverExpression()),
					children.of(e.getSelectorExpression())
			);
			// Each condition adds the paths it contains beyond one.
			case KtWhenEntry e -> {
				long paths = children.of(e.getExpression());
				for (KtWhenCondition condition : e.getConditions()) {
					paths = PathCount.sum(paths, children.of(condition) - 1);
				}
				yield e.getGuard() == null ? paths : PathCount.sum(paths, children.of(e.getGuard()));
			}
			case KtWhenExpression e -> {
				// Subtracting one means a plain subject adds nothing, and each entry then adds its
				// own count.
				long paths = children.of(e.getSubjectExpression()) - 1;
				boolean hasElse = false;
				for (KtWhenEntry entry : e.getEntries()) {
					paths = PathCount.sum(paths, children.of(entry));
					hasElse |= entry.isElse();
				}
				// A `when` with no `else` that is not exhaustive can match no branch, one path more.
				yield hasElse || isExhaustive(e) ? paths : PathCount.sum(paths, 1);
			}
			// The try block and each handler are alternatives; finally multiplies them.
			case KtTryExpression e -> {
				long paths = children.of(e.getTryBlock());
				for (KtCatchClause clause : e.getCatchClauses()) {
					paths = PathCount.sum(paths, children.of(clause));
				}
				// A finally block runs after every alternative, so it multiplies: a try with 1
				// path and one catch with 1 path gives (1+1)×1 = 2.
				yield PathCount.times(paths, children.of(e.getFinallyBlock()));
			}
			default -> null;
		};
	}

	/**
	 * Only a `when` with a subject and at least one entry can be judged exhaustive.
	 */
	private static boolean isExhaustive(KtWhenExpression expression) {
		return (expression.getSubjectExpression() != null || expression.getSubjectVariable() != null)
				&& !expression.getEntries().isEmpty()
				&& KotlinTypes.isExhaustive(expression);
	}

}
