/*
 * Measures the control flow of a Kotlin declaration by walking its PSI tree with static helpers.
 * Nesting depth comes from maxDepth: for each element a predicate accepts, it counts the accepted
 * ancestors up to the first boundary. The depth variants differ only in that predicate, and
 * isLevel decides which bodies open a level. Density and Counts come from one DensityVisitor walk,
 * which uses isStatement to tell controls that stand alone from controls embedded in expressions.
 * mayCompleteNormally decides recursively whether execution can fall through a statement,
 * resolving break and continue targets through hasJumpTo and jumpsTo.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.KtNodeTypes;
import org.jetbrains.kotlin.psi.KtAnnotatedExpression;
import org.jetbrains.kotlin.psi.KtBlockExpression;
import org.jetbrains.kotlin.psi.KtBreakExpression;
import org.jetbrains.kotlin.psi.KtCatchClause;
import org.jetbrains.kotlin.psi.KtClassBody;
import org.jetbrains.kotlin.psi.KtClassInitializer;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtConstantExpression;
import org.jetbrains.kotlin.psi.KtContainerNodeForControlStructureBody;
import org.jetbrains.kotlin.psi.KtContinueExpression;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtDeclarationWithBody;
import org.jetbrains.kotlin.psi.KtDoWhileExpression;
import org.jetbrains.kotlin.psi.KtExpression;
import org.jetbrains.kotlin.psi.KtExpressionWithLabel;
import org.jetbrains.kotlin.psi.KtFinallySection;
import org.jetbrains.kotlin.psi.KtFunctionLiteral;
import org.jetbrains.kotlin.psi.KtIfExpression;
import org.jetbrains.kotlin.psi.KtLabeledExpression;
import org.jetbrains.kotlin.psi.KtLambdaExpression;
import org.jetbrains.kotlin.psi.KtLoopExpression;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtParenthesizedExpression;
import org.jetbrains.kotlin.psi.KtReturnExpression;
import org.jetbrains.kotlin.psi.KtThrowExpression;
import org.jetbrains.kotlin.psi.KtTryExpression;
import org.jetbrains.kotlin.psi.KtWhenEntry;
import org.jetbrains.kotlin.psi.KtWhenExpression;
import org.jetbrains.kotlin.psi.KtWhileExpression;

/**
 * Kotlin control flow: nesting, density and normal-completion.
 *
 * <ul>
 * <li><b>Nesting</b> — the maximum depth of nested constructs; lambdas, local functions and
 * objects count as levels only when nested code is included.</li>
 * <li><b>Density</b> — control structures against statements.</li>
 * <li><b>Normal completion</b> — whether control flow may continue past a statement.</li>
 * </ul>
 */
final class KotlinControlFlow {

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private KotlinControlFlow() {
	}

	/** {@code else if} — counted once, in the chain it is part of. */
	static boolean isElseIf(@NotNull KtIfExpression expression) {
		// Bodies of an if sit inside a container node, so an else-if is an if whose container's
		// parent is an if and which is exactly that if's else branch. An if in a then branch fails
		// the last test. Example: in if (a) x else if (b) y, the inner if is the outer if's
		// getElse(), so this returns true.
		return expression.getParent() instanceof KtContainerNodeForControlStructureBody container
				&& container.getParent() instanceof KtIfExpression parent
				&& parent.getElse() == expression;
	}

	/** Nesting depth, nested code (lambdas, local functions, objects) included. */
	static int nestingDepth(@NotNull KtDeclaration declaration) {
		KotlinCode code = KotlinCode.of(declaration);
		// Passing true makes lambdas, objects, local functions and init-block bodies count as
		// levels.
		return maxDepth(code, element -> isLevel(element, code, true));
	}

	/** A method's depth — nested declarations are counted on their own. */
	static int nestingDepthWithoutNestedCode(@NotNull KtDeclaration declaration) {
		KotlinCode code = KotlinCode.of(declaration);
		// Passing false keeps those constructs from adding a level, but the walk still enters them
		// unless code.skips them.
		return maxDepth(code, element -> isLevel(element, code, false));
	}

	/** The structural depth of conditionals only: {@code if} chains. */
	static int conditionalNestingDepth(@NotNull KtDeclaration declaration) {
		// Else-ifs are excluded, so if … else if … else if has depth 1, not 3.
		return maxDepth(KotlinCode.of(declaration), element -> element instanceof KtIfExpression expression
				&& !isElseIf(expression));
	}

	/** The structural depth of loop statements alone. */
	static int loopNestingDepth(@NotNull KtDeclaration declaration) {
		return maxDepth(KotlinCode.of(declaration), element -> element instanceof KtLoopExpression);
	}

	/** Control structures against statements. */
	record Density(int controls, int statements) {
	}

	@NotNull
	static Density density(@NotNull KtDeclaration declaration) {
		Counts counts = counts(KotlinCode.of(declaration));
		// Controls that are not statements themselves, such as an if used as a value, are added to
		// the statement total. Example: Counts(5, 3, 1) gives Density(3, 6).
		return new Density(counts.controls(), counts.statements + counts.outside);
	}

	/** The raw counts behind {@link Density}. */
	record Counts(int statements, int controls, int outside) {

		/** The statements that are not themselves control statements. */
		int executable() {
			// controls - outside is the number of controls that are statements, and these are
			// taken out. Example: Counts(5, 3, 1) gives 5 - (3 - 1) = 3.
			return statements - (controls - outside);
		}
	}

	/** Counts controls and statements under {@code root}, leaving out what {@code skip} accepts. */
	@NotNull
	static Counts counts(@NotNull PsiElement root, @NotNull Predicate<PsiElement> skip) {
		// Elements that skip accepts are neither counted nor entered.
		DensityVisitor visitor = new DensityVisitor(skip);
		root.accept(visitor);
		return new Counts(visitor.statements, visitor.controls, visitor.outside);
	}

	@NotNull
	static Counts counts(@NotNull KotlinCode code) {
		// Uses the code's own skip rule, and the walk starts from code.accept.
		DensityVisitor visitor = new DensityVisitor(code::skips);
		code.accept(visitor);
		return new Counts(visitor.statements, visitor.controls, visitor.outside);
	}

	private static int maxDepth(KotlinCode code, Predicate<PsiElement> counts) {
		// A one-element array lets the anonymous visitor update the maximum.
		int[] max = {0};
		code.accept(new PsiRecursiveElementWalkingVisitor() {
			@Override
			public void visitElement(@NotNull PsiElement element) {
				// Returning before super.visitElement leaves the whole skipped subtree out.
				if (code.skips(element)) {
					return;
				}
				// An element counts 1, plus each accepted ancestor, stopping at the first
				// boundary. Example: with isLevel, the then-block of an if inside a loop body gets
				// 1 + 1 = 2.
				if (!code.isBoundary(element) && counts.test(element)) {
					int depth = 1;
					for (PsiElement parent = element.getParent();
					     parent != null && !code.isBoundary(parent);
					     parent = parent.getParent()) {
						if (counts.test(parent)) {
							depth++;
						}
					}
					max[0] = Math.max(max[0], depth);
				}
				super.visitElement(element);
			}
		});
		return max[0];
	}

	/** A construct that increments the nesting level of its body. */
	private static boolean isLevel(PsiElement element, KotlinCode code, boolean nestedCode) {
		// A boundary is never a level, which matches maxDepth stopping there.
		if (code.isBoundary(element)) {
			return false;
		}
		// The when itself is the level, not its entries.
		if (element instanceof KtWhenExpression) {
			return true;
		}
		// Lambdas and objects are levels only when nested code is counted.
		if (element instanceof KtLambdaExpression || element instanceof KtClassOrObject) {
			return nestedCode;
		}
		PsiElement parent = element.getParent();
		// A member function, whose parent is a class body, never counts.
		if (element instanceof KtNamedFunction) {
			// Only local functions count, and only when nested code is counted.
			return nestedCode && !(parent instanceof KtClassBody);
		}
		// If and loop bodies are wrapped in a container node, so this steps past it to reach the
		// construct. Try, catch and finally bodies are direct children.
		if (parent instanceof KtContainerNodeForControlStructureBody) {
			parent = parent.getParent();
		}
		return switch (parent) {
			// A then branch is always a level. An else branch is a level only when it is not an
			// if, so an else-if adds no depth. Example: in if (a) {A} else if (b) {B}, both {A}
			// and {B} have depth 1.
			case KtIfExpression expression -> element == expression.getThen()
					|| element == expression.getElse() && !(element instanceof KtIfExpression);
			case KtLoopExpression loop -> element == loop.getBody();
			case KtTryExpression expression -> element == expression.getTryBlock();
			case KtCatchClause clause -> element == clause.getCatchBody();
			case KtFinallySection section -> element == section.getFinalExpression();
			// An init-block body counts only when nested code is counted and the initializer is
			// not itself a boundary.
			case KtClassInitializer initializer -> nestedCode && element == initializer.getBody()
					&& !code.isBoundary(initializer);
			// The null case is needed because a pattern switch on null would throw otherwise.
			case null, default -> false;
		};
	}

	/**
	 * Each counts call creates a fresh visitor, so the counters cover exactly one walk.
	 */
	private static final class DensityVisitor extends PsiRecursiveElementWalkingVisitor {
		private int controls = 0;
		private int statements = 0;
		/**
		 * Controls that do not stand as statements.
		 */
		private int outside = 0;
		private final Predicate<PsiElement> skip;

		DensityVisitor(Predicate<PsiElement> skip) {
			this.skip = skip;
		}

		private void control(PsiElement element) {
			controls++;
			// Every control is counted, and those embedded in expressions are also tallied in
			// outside.
			if (!isStatement(element)) {
				outside++;
			}
		}

		/** A body without braces counts as one statement. */
		private void unbraced(@Nullable KtExpression body) {
			// A braced body is counted by the block case when the walk reaches it. A missing body,
			// such as an absent else, adds nothing.
			if (body != null && !(body instanceof KtBlockExpression)) {
				statements++;
			}
		}

		@Override
		public void visitElement(@NotNull PsiElement element) {
			// A skipped element is neither counted nor descended into.
			if (skip.test(element)) {
				return;
			}
			switch (element) {
				// A block contributes the statements it holds.
				case KtBlockExpression block -> statements += block.getStatements().size();
				case KtIfExpression expression -> {
					control(expression);
					unbraced(expression.getThen());
					unbraced(expression.getElse());
				}
				case KtLoopExpression loop -> {
					control(loop);
					unbraced(loop.getBody());
				}
				case KtWhenEntry entry -> {
					// Each entry counts as one control and one statement, with no isStatement
					// test, so it never adds to outside.
					controls++;
					statements++;
					unbraced(entry.getExpression());
				}
				case KtWhenExpression expression -> control(expression);
				case KtTryExpression expression -> control(expression);
				case KtBreakExpression expression -> control(expression);
				case KtContinueExpression expression -> control(expression);
				// This case must precede KtDeclarationWithBody because a function literal is
				// itself a declaration with a body. Its statements are counted through its block.
				case KtFunctionLiteral ignored -> {
					// Function literals are not counted as expression bodies.
				}
				case KtDeclarationWithBody function -> {
					// An expression body, such as fun f() = x, counts as one statement. Block
					// bodies are counted by the block case.
					if (function.hasBody() && !function.hasBlockBody()) {
						statements++;
					}
				}
				default -> {
				}
			}
			// The walk always descends, so nested constructs are counted too.
			super.visitElement(element);
		}
	}

	/** May control flow continue past {@code statement}? */
	static boolean mayCompleteNormally(@Nullable KtExpression statement) {
		// Wrappers and else branches are followed by reassigning current. Every other case
		// returns. A null statement, such as a missing branch, counts as completing.
		KtExpression current = statement;
		while (true) {
			switch (current) {
				case null -> {
					return true;
				}
				// Parentheses, annotations and labels are transparent.
				case KtParenthesizedExpression parenthesized -> current = parenthesized.getExpression();
				case KtAnnotatedExpression annotated -> current = annotated.getBaseExpression();
				case KtLabeledExpression labeled -> current = labeled.getBaseExpression();
				// Return, throw, break and continue never fall through.
				case KtReturnExpression ignored -> {
					return false;
				}
				case KtThrowExpression ignored -> {
					return false;
				}
				case KtBreakExpression ignored -> {
					return false;
				}
				case KtContinueExpression ignored -> {
					return false;
				}
				case KtBlockExpression block -> {
					return blockMayCompleteNormally(block);
				}
				case KtIfExpression expression -> {
					// An if without an else can fall through its false path. With an else, the if
					// completes if its then branch does; otherwise the result is the else's.
					// Example: if (a) return 1 else throw E() gives false.
					if (expression.getElse() != null && !mayCompleteNormally(expression.getThen())) {
						current = expression.getElse();
					} else {
						return true;
					}
				}
				case KtWhileExpression loop -> {
					// Only a literal while (true) needs a break targeting this loop to exit. Any
					// other condition may be false, and the body is not inspected.
					return !isConstantTrue(loop.getCondition()) || isExitedByBreak(loop);
				}
				case KtDoWhileExpression loop -> {
					return doWhileMayCompleteNormally(loop);
				}
				case KtTryExpression expression -> {
					return tryMayCompleteNormally(expression);
				}
				case KtWhenExpression expression -> {
					// Only a when with an else entry is treated as exhaustive.
					return whenMayCompleteNormally(expression);
				}
				default -> {
					return true;
				}
			}
		}
	}

	/**
	 * A block completes only if every statement does, stopping at the first that cannot. An empty
	 * block gives true.
	 */
	static boolean blockMayCompleteNormally(@NotNull KtBlockExpression block) {
		for (KtExpression statement : block.getStatements()) {
			if (!mayCompleteNormally(statement)) {
				return false;
			}
		}
		return true;
	}

	private static boolean doWhileMayCompleteNormally(KtDoWhileExpression loop) {
		KtExpression body = loop.getBody();
		// The condition is reached if the body falls through or a continue targets the loop.
		// Example: do { if (x) continue; return } while (true) reaches the condition but gives
		// false unless a break targets the loop.
		boolean reachesCondition = mayCompleteNormally(body) || isContinued(loop);
		return reachesCondition && !isConstantTrue(loop.getCondition())
				|| isExitedByBreak(loop);
	}

	private static boolean tryMayCompleteNormally(KtTryExpression expression) {
		KtFinallySection finallySection = expression.getFinallyBlock();
		// A finally that cannot complete overrides the try and catch bodies.
		if (finallySection != null && !mayCompleteNormally(finallySection.getFinalExpression())) {
			return false;
		}
		// Otherwise the try completes if its try block or any catch body can.
		if (mayCompleteNormally(expression.getTryBlock())) {
			return true;
		}
		for (KtCatchClause clause : expression.getCatchClauses()) {
			if (mayCompleteNormally(clause.getCatchBody())) {
				return true;
			}
		}
		return false;
	}

	private static boolean whenMayCompleteNormally(KtWhenExpression expression) {
		boolean exhaustive = false;
		for (KtWhenEntry entry : expression.getEntries()) {
			// Without an else entry, no entry may match, so the when falls through.
			exhaustive |= entry.isElse();
		}
		if (!exhaustive) {
			return true;
		}
		// With an else, the when completes if any entry body can. An entry with no expression
		// gives true.
		for (KtWhenEntry entry : expression.getEntries()) {
			if (mayCompleteNormally(entry.getExpression())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isConstantTrue(@Nullable KtExpression condition) {
		KtExpression current = condition;
		while (current instanceof KtParenthesizedExpression parenthesized) {
			current = parenthesized.getExpression();
		}
		// Only a literal true, after stripping parentheses, counts. A negation or a named constant
		// does not.
		return current instanceof KtConstantExpression constant
				&& constant.getNode().getElementType() == KtNodeTypes.BOOLEAN_CONSTANT
				&& "true".equals(constant.getText());
	}

	/** A {@code break} anywhere that jumps to {@code loop} — labeled breaks included. */
	private static boolean isExitedByBreak(KtLoopExpression loop) {
		return hasJumpTo(loop, KtBreakExpression.class);
	}

	/** A {@code continue} anywhere that jumps to {@code loop} — labeled continues included. */
	private static boolean isContinued(KtLoopExpression loop) {
		return hasJumpTo(loop, KtContinueExpression.class);
	}

	private static boolean hasJumpTo(KtLoopExpression loop, Class<? extends KtExpressionWithLabel> kind) {
		// A one-element array lets the visitor report a match.
		boolean[] found = {false};
		loop.accept(new PsiRecursiveElementWalkingVisitor() {
			@Override
			public void visitElement(@NotNull PsiElement element) {
				if (kind.isInstance(element) && jumpsTo((KtExpressionWithLabel) element, loop)) {
					found[0] = true;
					// stopWalking ends the whole walk at the first match.
					stopWalking();
				} else if (!(element instanceof KtNamedFunction) && !(element instanceof KtClassOrObject)) {
					super.visitElement(element);
				}
			}
		});
		return found[0];
	}

	/** Whether a break/continue targets {@code loop}: by its label, or else the closest enclosing loop. */
	private static boolean jumpsTo(KtExpressionWithLabel jump, KtLoopExpression loop) {
		// An unlabeled jump targets the nearest enclosing loop. A labeled jump targets the nearest
		// labeled expression with that name, whose unwrapped base must be the loop. Example: for
		// break@outer inside outer@ while (a) { while (b) { … } }, this is true for the outer loop
		// and false for the inner one.
		String label = jump.getLabelName();
		for (PsiElement parent = jump.getParent(); parent != null; parent = parent.getParent()) {
			if (label == null) {
				if (parent instanceof KtLoopExpression closest) {
					return closest == loop;
				}
			} else if (parent instanceof KtLabeledExpression labeled
					&& label.equals(labeled.getLabelName())) {
				return unwrap(labeled.getBaseExpression()) == loop;
			}
		}
		// Reached when no enclosing loop or matching label exists.
		return false;
	}

	/**
	 * Strips wrappers, returning null if a base is missing.
	 */
	private static @Nullable KtExpression unwrap(@Nullable KtExpression expression) {
		KtExpression current = expression;
		while (true) {
			switch (current) {
				case KtParenthesizedExpression parenthesized -> current = parenthesized.getExpression();
				case KtAnnotatedExpression annotated -> current = annotated.getBaseExpression();
				case KtLabeledExpression labeled -> current = labeled.getBaseExpression();
				case null, default -> {
					return current;
				}
			}
		}
	}

	/**
	 * Whether a construct stands as a statement of its own: in a block, as a when-entry body,
	 * or as an if or loop body.
	 */
	private static boolean isStatement(PsiElement element) {
		// Climbs out of labels, annotations and parentheses, so label@ while (…) is judged by
		// where the label stands.
		PsiElement top = element;
		while (top.getParent() instanceof KtLabeledExpression
				|| top.getParent() instanceof KtAnnotatedExpression
				|| top.getParent() instanceof KtParenthesizedExpression) {
			top = top.getParent();
		}
		// A direct child of a block is always a statement. A when-entry child counts only as the
		// entry's body, not as its condition. Example: in val x = if (a) 1 else 2 the parent is
		// the property, so the result is false.
		return switch (top.getParent()) {
			case KtBlockExpression ignored -> true;
			case KtWhenEntry entry -> entry.getExpression() == top;
			case KtContainerNodeForControlStructureBody container -> switch (container.getParent()) {
				case KtIfExpression expression -> expression.getThen() == top || expression.getElse() == top;
				case KtLoopExpression loop -> loop.getBody() == top;
				case null, default -> false;
			};
			case null, default -> false;
		};
	}
}
