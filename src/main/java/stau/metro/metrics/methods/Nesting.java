/*
 * Computes the greatest nesting depth in a PSI subtree. It walks the tree with PsiTreeWalk and
 * sums, along each path from the root, the levels that a caller-supplied function assigns to each
 * element. A stack of per-element additions lets each leave undo exactly what the matching enter
 * added.
 */
package stau.metro.metrics.methods;

import com.intellij.psi.PsiElement;

import java.util.Arrays;
import java.util.function.ToIntFunction;

import org.jetbrains.annotations.NotNull;

import stau.metro.metrics.psi.PsiTreeWalk;

/** Helper class for computing the maximum nesting depth of a tree. */
final class Nesting {
    private Nesting() { }

    /**
     * Returns the maximum nesting depth of this tree.
     * <p>
     * The specified function determines how many levels each element adds to the nesting level, such as {@code if}s, {@code for}s, ...
     * Elements that add no level will not contribute to the nesting depth.
     *
     * @param root   The root of the tree whose maximum nesting depth shall be computed.
     * @param levels The number of levels that each element adds to the nesting level.
     *
     * @return The maximum nesting depth of {@code root}.
     */
    static int deepest(@NotNull PsiElement root, @NotNull ToIntFunction<PsiElement> levels) {
        int[] depth = {0}; // need to wrap 'depth' in an array to modify it within the anonymous class below
        // Both counters start at 0, so a tree in which every element adds 0 levels returns 0.
        int[] max   = {0};

        // perform a recursive walk over the tree and compute the nesting depth
        PsiTreeWalk.walk(root, new PsiTreeWalk.Walker() {
            // we don't know the nesting levels of the children of each node, therefore we have to record each one individually
            // when entering a node and recall it when leaving that node
            private int[] openLevels = new int[64]; // initial size, grows on demand
            // Counts the entries in use in openLevels, so the array works as a stack. Its size
            // equals the number of elements with children that have been entered but not yet left.
            private int   open       = 0;

            // A leaf's own addition still counts toward max, even though nothing is pushed for it
            // and depth is not changed. Example: a method (0) holding an if (1) whose body
            // contains a for (1) gives depth 1 when the for is entered, so max becomes 2.
            @Override
            public boolean enter(@NotNull PsiElement element) {
                // visit each node, increase nesting level when encountering an if/while/for/..
                int added = levels.applyAsInt(element);

                // compute max nesting depth
                max[0] = Math.max(max[0], depth[0] + added);

                // if the element has children, store incrementation of nesting level and visit each child
                if (element.getFirstChild() == null)
                    return false;

                // The array doubles when full. Because the starting length is 64, open is at least
                // 64 whenever this runs, so open * 2 never yields an empty array.
                if (open == openLevels.length)
                    openLevels = Arrays.copyOf(openLevels, open * 2);

                // Zero additions are pushed too, so that every leave pops exactly one entry
                // regardless of the element.
                openLevels[open++] = added;
                depth[0]          += added;
                return true;
            }

            @Override
            public void leave(@NotNull PsiElement element) {
                // we've visited all children of the element, decrement nesting level again
                depth[0] -= openLevels[--open];
            }
        });

        // The result is the deepest sum seen anywhere, not the depth at the end of the walk, which
        // is back to 0 by then.
        return max[0];
    }
}
