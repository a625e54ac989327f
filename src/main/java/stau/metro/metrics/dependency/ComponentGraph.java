/*
 * Lazily condenses a directed graph, given only as a successor function, into strongly connected
 * components and answers per-element queries about them. Looking up an unassigned element runs an
 * iterative Tarjan search from it. Each component the search finishes is recorded with its
 * dependency components, its level orders and a contiguous range of bits. Because successors
 * always finish first, the found order is a reverse topological order, and reachable counts are
 * filled in lazily along it, each component OR-ing its successors' bit sets. Components and bits
 * persist across calls, so later searches skip elements that are already assigned.
 */
package stau.metro.metrics.dependency;

import com.intellij.openapi.progress.ProgressManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Condense a directed graph into a DAG according to its strongly connected components.
 *
 * <p>This implementation runs Tarjan's algorithm iteratively instead of recursively, keeping its
 * own stack of call frames.
 *
 * @param <T> node type
 */
final class ComponentGraph<T> {
    /**
     * Applied twice per element: once in push for the frame's iterator and again in popComponent
     * to collect dependency components, so both calls are expected to yield the same successors.
     */
    private final Function<T, Set<T>> successors;

    /**
     * levelOrder is one more than the largest levelOrder among dependency components, or 1 when
     * there are none; adjustedLevelOrder adds the member count instead of 1, so a 3-member
     * component depending on components with adjusted orders 2 and 5 gets 8.
     */
    record Component<T>(Set<T> members, int levelOrder, int adjustedLevelOrder) {}

    /**
     * An iterator as it was part way through a call to {@link #successors}.
     *
     * <p>This represents one frame of the stack in Tarjan's algorithm.
     */
    private record Frame<T>(T element, Iterator<T> successors) {}

    /** Single result of applying Tarjan's algorithm. */
    private static final class Found<T> {
        /** The component that was found. */
        final Component<T> component;

        /**
         * 0-based position of this component in the order components were found.
         *
         * <p>Successors are always found first, so they have lower positions.
         */
        final int position;

        /** All directly reachable components - i.e. the successors of this component within the DAG */
        final List<Found<T>> successors;

        /** The first bit in {@link #reachable} sets for elements of this component. */
        final int firstBit;

        /**
         * Bits of all elements reachable from this component, including its own members.
         *
         * <p>This is null until calculated.
         */
        BitSet reachable;

        /**
         * {@link #reachable}.{@link BitSet#cardinality()} - 1, tracked as an integer so results can be
         * fetched in constant time.
         */
        int reachableCount;

        Found(Component<T> component, int position, List<Found<T>> successors, int firstBit) {
            this.component = component;
            this.position = position;
            this.successors = successors;
            this.firstBit = firstBit;
        }
    }

    /** All components found so far. */
    private final Map<T, Found<T>> components = new HashMap<>();

    /** All components found so far, in the order they were found. */
    private final List<Found<T>> foundOrder = new ArrayList<>();

    /** The next free bit to be assigned to a member of a new component. */
    private int bitsUsed = 0;

    /**
     * The count of components on which {@link Found#reachable} is set.
     *
     * <p>(Equivalently, the next component that needs to have {@link Found#reachable} populated.)
     */
    private int closedComponents = 0;

    /**
     * Create a new strongly connected component finder.
     *
     * <p>Apply {@link #component(Object)} to find a component.
     *
     * @param successors function mapping each node to the immediate nodes in its next dependencies
     */
    ComponentGraph(Function<T, Set<T>> successors) {
        this.successors = successors;
    }

    /** Find the strongly connected component containing a given element. */
    Component<T> component(T element) {
        return found(element).component;
    }

    /**
     * After findComponentsFrom the lookup cannot miss, because every element the search pushes,
     * including the start, ends up popped into some component.
     */
    private Found<T> found(T element) {
        var out = components.get(element);
        if (out != null) {
            return out;
        }
        findComponentsFrom(element);
        return components.get(element);
    }

    /**
     * Find the number of elements reachable from the element's component, including the other
     * members of that component but not counting the element itself.
     */
    int reachableCount(T element) {
        var found = found(element);
        // Closes components in found order up to and including the requested one, e.g. a query for
        // position 2 with positions 0 to 4 found closes 0, 1 and 2 and leaves 3 and 4 for later;
        // successors have lower positions, so their reachable sets exist before they are OR-ed in.
        while (closedComponents <= found.position) {
            ProgressManager.checkCanceled();
            var nextInTopologicalOrder = foundOrder.get(closedComponents);
            // A component's own members occupy bits firstBit to endBit - 1, e.g. firstBit 5 with 3
            // members sets bits 5, 6 and 7.
            var endBit = nextInTopologicalOrder.firstBit + nextInTopologicalOrder.component.members().size();
            var reachable = new BitSet(endBit);
            reachable.set(nextInTopologicalOrder.firstBit, endBit);
            for (var successor : nextInTopologicalOrder.successors) {
                reachable.or(successor.reachable);
            }
            nextInTopologicalOrder.reachable = reachable;
            // The minus one excludes the queried element itself, so a single element with no
            // successors gets 0.
            nextInTopologicalOrder.reachableCount = reachable.cardinality() - 1;
            closedComponents += 1;
        }
        return found.reachableCount;
    }

    /** Run Tarjan's algorithm to find the component containing a given element. */
    private void findComponentsFrom(T start) {
        // Indexes and low links are local to one search; elements assigned by earlier searches are
        // skipped through the components check rather than re-indexed.
        var index = new HashMap<T, Integer>();
        var lowLink = new HashMap<T, Integer>();
        var stack = new ArrayDeque<T>();
        var calls = new ArrayDeque<Frame<T>>();
        push(start, index, lowLink, stack, calls);
        while (!calls.isEmpty()) {
            ProgressManager.checkCanceled();
            var frame = calls.peek();
            var element = frame.element();
            if (frame.successors().hasNext()) {
                var successor = frame.successors().next();
                if (components.containsKey(successor)) {
                    // Nothing needs to be done for a node already assigned to a strongly connected
                    // component.
                    continue;
                }
                // An element that is indexed but not yet in a component is still on the stack, so
                // its index can lower this element's low link.
                if (index.containsKey(successor)) {
                    // Backedge detected - track the earliest seen node in this loop
                    lowLink.put(element, Math.min(lowLink.get(element), index.get(successor)));
                    continue;
                }
                // New edge detected - enqueue the successor
                push(successor, index, lowLink, stack, calls);
                continue;
            }
            // All successors of this element have been enqueued
            calls.pop();
            var caller = calls.peek();
            if (caller != null) {
                // This element won't be a root for the component, but if it contains a backedge,
                // notify callers
                lowLink.put(caller.element(), Math.min(lowLink.get(caller.element()), lowLink.get(element)));
            }
            // A low link still equal to its own index means nothing reached earlier on the stack,
            // so this element is the root of its component.
            if (lowLink.get(element).equals(index.get(element))) {
                // This is the first element encountered that is part of this component. Clear the
                // stack down to here.
                popComponent(element, stack);
            }
        }
    }

    private void push(
            T element, Map<T, Integer> index, Map<T, Integer> lowLink, Deque<T> stack, Deque<Frame<T>> calls) {
        // index.size() gives discovery order, starting at 0 for the start element.
        var position = index.size();
        index.put(element, position);
        lowLink.put(element, position);
        stack.push(element);
        // Keeping the iterator in the frame lets the loop resume this element's successors where
        // it left off after a pushed successor finishes.
        calls.push(new Frame<>(element, successors.apply(element).iterator()));
    }

    private void popComponent(T root, Deque<T> stack) {
        var members = new HashSet<T>();
        T member;
        // Everything above the root on the stack, and the root itself, belongs to its component.
        do {
            member = stack.pop();
            members.add(member);
        } while (!member.equals(root));

        // A set collapses several edges into the same component; every successor outside members
        // is already assigned, since any still on the stack below the root would have lowered the
        // root's low link.
        var dependencyComponents = new HashSet<Found<T>>();
        for (var element : members) {
            for (var dependency : successors.apply(element)) {
                if (!members.contains(dependency)) {
                    dependencyComponents.add(components.get(dependency));
                }
            }
        }

        var levelOrder = 0;
        var adjustedLevelOrder = 0;
        for (var dependencyComponent : dependencyComponents) {
            levelOrder = Math.max(levelOrder, dependencyComponent.component.levelOrder());
            adjustedLevelOrder = Math.max(adjustedLevelOrder, dependencyComponent.component.adjustedLevelOrder());
        }

        var component = new Component<>(
                Collections.unmodifiableSet(members), levelOrder + 1, adjustedLevelOrder + members.size());
        // firstBit takes bitsUsed so components never share bits, and position is the index in
        // foundOrder used by reachableCount.
        var found = new Found<>(component, foundOrder.size(), List.copyOf(dependencyComponents), bitsUsed);
        foundOrder.add(found);
        bitsUsed += members.size();
        for (var element : members) {
            components.put(element, found);
        }
    }
}
