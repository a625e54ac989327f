/*
 * calculate finds the method that encloses the root and drives a ComplexityWalker over the tree
 * through PsiTreeWalk, which calls enter and leave around each element. The walker keeps a running
 * nesting depth that partLevels derives from each parent-to-child slot. Only condition, body and
 * branch slots deepen nesting, while plain blocks stay transparent. The recursion flag is added
 * once at the end.
 */
package stau.metro.metrics.complexity;

import com.intellij.psi.PsiBreakStatement;
import com.intellij.psi.PsiCatchSection;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiConditionalExpression;
import com.intellij.psi.PsiContinueStatement;
import com.intellij.psi.PsiDoWhileStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiForStatement;
import com.intellij.psi.PsiForeachStatement;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiLambdaExpression;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiPolyadicExpression;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiSwitchExpression;
import com.intellij.psi.PsiSwitchStatement;
import com.intellij.psi.PsiTryStatement;
import com.intellij.psi.PsiWhileStatement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.metrics.psi.ControlFlow;
import stau.metro.metrics.psi.PsiTreeWalk;

/**
 * Single-pass Cognitive Complexity of a control-flow tree: <ul> <li>every
 * structure costs {@code 1 + nesting};</li> <li>{@code else if} costs a flat +1,
 * a bare {@code else} +1; {@code break LABEL}/{@code continue LABEL} flat +1;</li>
 * <li>a chain of {@code &&}/{@code ||} counts +1 per change of operator;</li>
 * <li>direct recursion detected during the walk costs +1.</li> </ul>
 */
public final class CognitiveComplexity {
	private CognitiveComplexity() {
	}

	/**
	 * A null root, such as an abstract method's body, scores 0. getParentOfType is non-strict
	 * here, so a method root counts as its own enclosing method. Recursion adds at most 1, however
	 * many self-calls occur.
	 */
	public static int calculate(@Nullable PsiElement root) {
		if (root == null) {
			return 0;
		}
		ComplexityWalker walker = new ComplexityWalker(root, PsiTreeUtil.getParentOfType(root, PsiMethod.class, false));
		PsiTreeWalk.walk(root, walker);
		return walker.complexity + (walker.recursive ? 1 : 0);
	}

	private static final class ComplexityWalker implements PsiTreeWalk.Walker {
		private final PsiElement root;
		private final @Nullable PsiMethod method;

		private int complexity = 0;
		private int nesting = 0;
		private boolean recursive = false;
		/**
		 * Counts the entered methods other than the measured one; while it is positive, self-calls
		 * are not treated as recursion.
		 */
		private int innerMethods = 0;
		/**
		 * A stack of the levels each accepted element added to nesting, so that leave can subtract
		 * exactly that amount. open is the stack size, and the array doubles when full.
		 */
		private int[] openLevels = new int[64];
		private int open = 0;

		ComplexityWalker(PsiElement root, @Nullable PsiMethod method) {
			this.root = root;
			this.method = method;
		}

		// nesting added when entering the element; -1 means the element is skipped
		private int levels(PsiElement element) {
			return element == root || (root == method && element.getParent() == root) ? 0 : partLevels(element.getParent(), element);
		}

		@Override
		public boolean enter(@NotNull PsiElement element) {
			// Tokens, whitespace and comments are never descended into and push no level.
			if (element instanceof PsiJavaToken || element instanceof PsiWhiteSpace || element instanceof PsiComment) {
				return false;
			}
			int levels = levels(element);
			if (levels == SKIPPED) {
				return false;
			}
			if (open == openLevels.length) {
				openLevels = Arrays.copyOf(openLevels, open * 2);
			}
			openLevels[open++] = levels;
			// nesting is updated before scoring, so an element's cost already includes the level
			// its slot adds. For example, an if inside the then-branch of a top-level if costs 1 +
			// 1 = 2.
			nesting += levels;
			innerMethods += innerMethod(element);
			switch (element) {
				case PsiIfStatement n -> {
					complexity += ControlFlow.isElseIf(n) ? 1 : 1 + nesting;
					PsiStatement elseBranch = n.getElseBranch();
					if (elseBranch != null && !(elseBranch instanceof PsiIfStatement)) {
						complexity++; // a bare `else`; an `else if` is counted when its own if is entered
					}
				}
				case PsiForStatement ignored -> structure();
				case PsiForeachStatement ignored -> structure();
				case PsiWhileStatement ignored -> structure();
				case PsiDoWhileStatement ignored -> structure();
				case PsiSwitchStatement ignored -> structure();
				case PsiSwitchExpression ignored -> structure();
				case PsiCatchSection ignored -> structure();
				case PsiConditionalExpression ignored -> structure();
				case PsiBreakStatement n -> {
					if (n.getLabelIdentifier() != null) {
						complexity++; // labeled jump — flat +1, no nesting bonus
					}
				}
				case PsiContinueStatement n -> {
					if (n.getLabelIdentifier() != null) {
						complexity++;
					}
				}
				case PsiPolyadicExpression n -> {
					// a chain is counted once, at its root
					if (isLogicalChain(n) && !isLogicalChain(n.getParent())) {
						IElementType[] previous = {null};
						complexity += countSequences(n, previous);
					}
				}
				case PsiMethodCallExpression n -> {
					// direct self-call, ignoring calls made inside inner methods
					if (!recursive && innerMethods == 0 && method != null
							&& method.getName().equals(n.getMethodExpression().getReferenceName())
							&& method.equals(n.resolveMethod())) {
						recursive = true;
					}
				}
				default -> {
					// no direct contribution
				}
			}
			return true;
		}

		@Override
		public void leave(@NotNull PsiElement element) {
			// Pops the level pushed by the matching enter. Rejected elements pushed nothing, so
			// leave must pair only with enters that returned true.
			nesting -= openLevels[--open];
			innerMethods -= innerMethod(element);
		}

		private void structure() {
			complexity += 1 + nesting;
		}

		private int innerMethod(PsiElement element) {
			return element instanceof PsiMethod m && !m.equals(method) ? 1 : 0;
		}
	}

	private static final int SKIPPED = -1;

	// nesting from an element's parent into it: -1 skipped entirely, 0 inline, 1 one level deeper
	private static int partLevels(PsiElement parent, PsiElement child) {
		// Returning -1 makes enter reject the child together with its subtree, so only the listed
		// slots of each structure are walked. A for-each's loop variable, for instance, is never
		// visited.
		return switch (parent) {
			case PsiIfStatement n -> child == n.getElseBranch()
					? (child instanceof PsiIfStatement ? 0 : 1) // else-if chain stays flat
					: nestedIfPart(child, n.getCondition(), n.getThenBranch());
			case PsiForStatement n ->
					nestedIfPart(child, n.getInitialization(), n.getCondition(), n.getUpdate(), n.getBody());
			case PsiForeachStatement n -> nestedIfPart(child, n.getIteratedValue(), n.getBody());
			case PsiWhileStatement n -> nestedIfPart(child, n.getCondition(), n.getBody());
			case PsiDoWhileStatement n -> nestedIfPart(child, n.getBody(), n.getCondition());
			case PsiSwitchStatement n -> nestedIfPart(child, n.getExpression(), n.getBody());
			case PsiSwitchExpression n -> nestedIfPart(child, n.getExpression(), n.getBody());
			case PsiTryStatement n -> {
				// Try parts stay at the try's own level, so a catch costs 1 plus the nesting of
				// its try; any other child is skipped.
				if (child == n.getResourceList() || child == n.getTryBlock() || child instanceof PsiCatchSection
						|| child == n.getFinallyBlock()) {
					yield 0;
				}
				yield SKIPPED;
			}
			case PsiCatchSection n -> nestedIfPart(child, n.getCatchBlock()); // the parameter is no flow
			case PsiConditionalExpression n -> nestedIfPart(child, n.getCondition(), n.getThenExpression(), n.getElseExpression());
			case PsiLambdaExpression n -> nestedIfPart(child, n.getBody()); // params are no flow
			// A method nested in the walked tree, such as one in an anonymous class, deepens
			// everything inside it by one level.
			case PsiMethod ignored -> 1;
			case null, default -> 0; // blocks, statements — transparent
		};
	}

	/**
	 * Compares by identity against the listed slots. Null slots never match, and a child that
	 * matches none is skipped.
	 */
	private static int nestedIfPart(PsiElement child, PsiElement... parts) {
		for (PsiElement part : parts) {
			if (part != null && child == part) {
				return 1;
			}
		}
		return SKIPPED;
	}

	private static boolean isLogicalChain(@Nullable PsiElement element) {
		return element instanceof PsiPolyadicExpression pp && CyclomaticComplexity.isLogical(pp.getOperationTokenType());
	}

	/**
	 * previous is a one-element array shared across the recursion, so an operator change is seen
	 * across nested chains. For a && b || c, the root || recurses into a && b, where b adds 1 (&&
	 * after null); then || differs from && and adds 1, for a total of 2. a || b || c scores 1.
	 */
	private static int countSequences(PsiExpression expression, IElementType[] previous) {
		if (!isLogicalChain(expression)) {
			return 0;
		}
		PsiPolyadicExpression chain = (PsiPolyadicExpression) expression;
		IElementType operation = chain.getOperationTokenType();
		int sequences = 0;
		PsiExpression[] operands = chain.getOperands();
		for (int i = 0; i < operands.length; i++) {
			if (i > 0 && operation != previous[0]) {
				sequences++;
				previous[0] = operation;
			}
			sequences += countSequences(operands[i], previous);
		}
		return sequences;
	}
}
