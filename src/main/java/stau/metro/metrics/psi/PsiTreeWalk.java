/*
 * Walks a PSI subtree in tree order without recursion. Every element, tokens, whitespace and
 * comments included, is offered to the walker's enter; only the children of an entered element
 * are walked, and leave follows once they all are done. An explicit stack of the elements whose
 * children are being walked replaces the call stack, so deep trees of generated code cannot
 * overflow it.
 */
package stau.metro.metrics.psi;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A pre-order walk over a PSI subtree with an enter and a leave call per element.
 */
public final class PsiTreeWalk {

  private PsiTreeWalk() {
  }

  /**
   * What a walk calls for each element.
   */
  public interface Walker {

    /**
     * Called for an element before its children.
     *
     * @param element the element reached
     * @return {@code true} to walk the element's children and call {@link #leave} after them,
     * {@code false} to skip both
     */
    boolean enter(@NotNull PsiElement element);

    /**
     * Called after the children of an element whose {@link #enter} returned {@code true}.
     *
     * @param element the element left
     */
    default void leave(@NotNull PsiElement element) {
    }
  }

  /**
   * Walks {@code root} and everything below it, {@code root} first.
   *
   * @param root   the first element entered
   * @param walker receives the enter and leave calls
   */
  public static void walk(@NotNull PsiElement root, @NotNull Walker walker) {
    if (!walker.enter(root)) {
      return;
    }
    // Each entry is an element whose enter returned true, together with its next child to offer
    // (null once all are offered); a leaf rejected by enter costs no entry. ArrayList, unlike
    // ArrayDeque, holds the null.
    List<PsiElement> open = new ArrayList<>();
    List<PsiElement> next = new ArrayList<>();
    open.add(root);
    next.add(root.getFirstChild());
    while (!open.isEmpty()) {
      int top = open.size() - 1;
      PsiElement child = next.get(top);
      if (child == null) {
        // All children are done: the element is left, and its parent goes on with its next child.
        next.remove(top);
        walker.leave(open.remove(top));
        continue;
      }
      next.set(top, child.getNextSibling());
      if (walker.enter(child)) {
        open.add(child);
        next.add(child.getFirstChild());
      }
    }
  }
}
