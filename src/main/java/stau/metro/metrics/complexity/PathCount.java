/*
 * Counts execution paths over a PSI subtree with an explicit stack holding one frame per element
 * that has children and is not skipped, visited in post-order. A frame gathers its direct
 * children, fills in their values as child frames finish, and then asks the Rules for its own
 * value, passing itself as the Children lookup. Without a rule, the child values multiply.
 */
package stau.metro.metrics.complexity;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiElement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Multiplicative execution-path count over a PSI subtree: elements without a rule compose
 * their children by product. Values are capped at {@link #CAP} and computed iteratively,
 * so pathological generated methods neither overflow nor recurse out of stack.
 */
public final class PathCount {
  public static final long CAP = 1_000_000_000L;

  private PathCount() {
  }

  /** Path contribution of one composite, from the children's values; null for sequencing. */
  @FunctionalInterface
  public interface Rules {
    @Nullable Long paths(@NotNull PsiElement element, @NotNull Children children);
  }

  /** Looks up the already computed path contribution of a child composite; 1 for leaves. */
  public interface Children {
    long of(@Nullable PsiElement element);
  }

  /**
   * Path count of the whole subtree under {@code root}, never descending into elements for
   * which {@code skips} holds.
   */
  public static long count(@Nullable PsiElement root, @NotNull Rules rules, @NotNull Predicate<PsiElement> skips) {
    // Leaves and skipped elements count as one path and need no frame.
    if (root == null || root.getFirstChild() == null || skips.test(root)) {
      return 1;
    }
    Deque<Frame> stack = new ArrayDeque<>();
    stack.push(new Frame(root, rules, skips));
    // Each pass either descends into the next child that has children or, once every slot is
    // filled, pops the frame and stores its value in the parent's next slot; the root's value is
    // returned when no parent remains.
    while (true) {
      Frame frame = stack.peek();
      if (frame.next < frame.children.size()) {
        PsiElement child = frame.children.get(frame.next);
        if (child.getFirstChild() != null && !skips.test(child)) {
          // Checked once per descent, so cancelling the surrounding progress stops a long walk by
          // throwing.
          ProgressManager.checkCanceled();
          stack.push(new Frame(child, rules, skips));
        } else {
          frame.values[frame.next++] = 1;
        }
      } else {
        stack.pop();
        long value = frame.value(rules);
        Frame parent = stack.peek();
        if (parent == null) {
          return value;
        }
        parent.values[parent.next++] = value;
      }
    }
  }

  public static long sum(long... terms) {
    long sum = 0;
    for (long term : terms) {
      // Terms are at most CAP, so sum + term stays far below Long.MAX_VALUE before the clamp.
      // Example: 900000000 + 300000000 becomes 1000000000.
      sum = Math.min(CAP, sum + term);
    }
    return sum;
  }

  public static long times(long a, long b) {
    // With both factors at most CAP the product is at most 10^18, which fits in a long before the
    // clamp.
    return Math.min(CAP, a * b);
  }

  private static final class Frame implements Children {
    private final PsiElement element;
    private final Rules rules;
    private final Predicate<PsiElement> skips;
    private final List<PsiElement> children = new ArrayList<>();
    /**
     * values[i] holds the finished count of children.get(i), and next is the index of the first
     * child that has no value yet.
     */
    private final long[] values;
    private int next;

    Frame(PsiElement element, Rules rules, Predicate<PsiElement> skips) {
      this.element = element;
      this.rules = rules;
      this.skips = skips;
      for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
        children.add(child);
      }
      values = new long[children.size()];
    }

    long value(Rules rules) {
      // Rules run only after every slot is filled, so lookups through this frame see final values.
      Long own = rules.paths(element, this);
      long value = own != null ? own : 1;
      if (own == null) {
        for (long child : values) {
          value = times(value, child);
        }
      }
      // at least one path, at most CAP
      return Math.max(1, Math.min(CAP, value));
    }

    @Override
    public long of(@Nullable PsiElement descendant) {
      // A missing part, such as an absent else branch, counts as one path.
      if (descendant == null) {
        return 1;
      }
      PsiElement child = descendant;
      // Climbs from the descendant to the direct child of this element whose value is stored.
      while (child != null && child.getParent() != element) {
        child = child.getParent();
      }
      int index = child == null ? -1 : children.indexOf(child);
      // descendants outside this element are counted on their own
      return index < 0 ? count(descendant, rules, skips) : values[index];
    }
  }
}
