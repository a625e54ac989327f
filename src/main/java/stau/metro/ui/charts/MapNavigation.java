/*
 * Holds the zoom path, a stack of groups from the root down to the group currently shown, and a
 * focus among that view's children or on an item drawn in the view (a cell of an unzoomed group).
 * Zooming in pushes groups; zooming out pops one and focuses the group just left. Spatial moves
 * borrow rectangles from a MapLayout passed per call, so the navigation keeps no geometry of its
 * own. Nodes are always compared by identity.
 */
package stau.metro.ui.charts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keyboard walking over the metro map — pure logic, no Swing: every answer is a tree walk, and
 * spatial moves are plain rectangle geometry fed in through {@link MapLayout.Rect}. The view
 * shows {@link #view()}; {@link #focus()} is one of its {@link #children()} or, after a click, an
 * item drawn in it; moves shift the focus to the child with the nearest rectangle in screen
 * direction; a focused group can be zoomed into and back out of.
 */
final class MapNavigation {

    enum Direction {
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    /** Off-axis distance costs twice as much as progress along the axis — edge-adjacent cells win. */
    private static final double OFF_LINE = 2.0;
    /**
     * Along-axis progress must exceed this so candidates level with the focus, up to rounding, do
     * not count as ahead.
     */
    private static final double EPSILON = 1e-9;

    private final MapGroup root;
    /**
     * Never empty: the constructor pushes the root, and zoomOut refuses to pop it.
     */
    private final Deque<MapGroup> path = new ArrayDeque<>();
    /**
     * Null for an empty view, and briefly during a zoom until focusFirst picks a child.
     */
    private @Nullable MapNode focus;

    MapNavigation(@NotNull MapGroup root) {
        this.root = root;
        path.addLast(root);
    }

    /** The group currently shown: the root, or the group zoomed into. */
    @NotNull MapGroup view() {
        return path.getLast();
    }

    /** The view breadcrumb — the root first; a single element when nothing is zoomed into. */
    @NotNull List<MapGroup> path() {
        return List.copyOf(path);
    }

    boolean isZoomed() {
        return path.size() > 1;
    }

    /** What is selected in {@link #view()}, or {@code null} for an empty view. */
    @Nullable MapNode focus() {
        return focus;
    }

    /**
     * The selectable nodes of {@link #view()}: the child groups when there are any, else the
     * view's items — what spatial moves choose among.
     */
    @NotNull List<MapNode> children() {
        MapGroup view = view();
        // Uses the same precedence as the layout: when a group has child groups, its items are not
        // selectable.
        return view.groups().isEmpty() ? List.copyOf(view.items()) : List.copyOf(view.groups());
    }

    /**
     * A click selects directly; a node outside the current {@link #children()} is ignored, except
     * an item drawn in the view (a click on a cell inside an unzoomed group).
     */
    void focus(@Nullable MapNode node) {
        // Null is always accepted and clears the focus.
        if (node == null || contains(children(), node)
                || node instanceof MapItem && contains(List.<MapNode>copyOf(view().allItems()), node)) {
            focus = node;
        }
    }

    /** Adopts the first child when the focus has nothing to stand on, e.g. right after a zoom. */
    void focusFirst() {
        if (focus == null) {
            List<MapNode> children = children();
            focus = children.isEmpty() ? null : children.get(0);
        }
    }

    /** Drops the focus on the first child, or on the last one when {@code last} is set. */
    void focusEnd(boolean last) {
        List<MapNode> children = children();
        focus = children.isEmpty() ? null : children.get(last ? children.size() - 1 : 0);
    }

    /**
     * Moves the focus spatially: among the other children, the one with the least
     * {@code progress + 2·offLine} against the focus's rectangle in {@code direction}'s half
     * plane. Returns whether the focus actually moved.
     */
    boolean move(@NotNull Direction direction, @NotNull MapLayout layout) {
        // With no focus, a move just adopts the first child and reports a move if one exists.
        if (focus == null) {
            focusFirst();
            return focus != null;
        }
        MapLayout.Rect from = layout.rectOf(focus);
        // A focus with no rectangle, e.g. dropped by the layout for zero area, cannot move.
        if (from == null) {
            return false;
        }
        MapNode best = null;
        double bestCost = Double.POSITIVE_INFINITY;
        for (MapNode candidate : children()) {
            // Skips the focus itself and any candidate without a rectangle.
            MapLayout.Rect to = candidate == focus ? null : layout.rectOf(candidate);
            if (to == null) {
                continue;
            }
            double dx = to.centreX() - from.centreX();
            double dy = to.centreY() - from.centreY();
            double along = switch (direction) {
                case RIGHT -> dx;
                case LEFT -> -dx;
                case DOWN -> dy;
                case UP -> -dy;
            };
            if (along <= EPSILON) {
                continue; // not in the half plane ahead
            }
            double across = Math.abs(direction == Direction.LEFT || direction == Direction.RIGHT ? dy : dx);
            // Moving RIGHT, candidate A at dx=10, dy=0 costs 10, while B at dx=4, dy=5 costs
            // 4+2*5=14, so A wins. On equal cost the earlier child stays, because the comparison
            // is strict.
            double cost = along + OFF_LINE * across;
            if (cost < bestCost) {
                bestCost = cost;
                best = candidate;
            }
        }
        if (best == null) {
            return false;
        }
        focus = best;
        return true;
    }

    /** A focused group becomes the new view; the focus falls on its first child. */
    boolean zoomIn() {
        if (focus instanceof MapGroup group) {
            path.addLast(group);
            // Focus is cleared first because focusFirst acts only when it is null.
            focus = null;
            focusFirst();
            return true;
        }
        return false;
    }

    /**
     * Jumps to {@code group} below the current view: the path to it is appended so zooming out
     * steps back one group at a time. Does nothing when the group is not below the view.
     */
    boolean zoomTo(@NotNull MapGroup group) {
        List<MapGroup> steps = stepsTo(view(), group);
        // stepsTo returns null when the target is not strictly below the view, which includes the
        // view itself.
        if (steps == null || steps.isEmpty()) {
            return false;
        }
        // Intermediate groups are pushed in top-down order, so each zoomOut retraces one level.
        path.addAll(steps);
        focus = null;
        focusFirst();
        return true;
    }

    /** Pops one group, landing the focus on it in the parent view. */
    boolean zoomOut() {
        if (!isZoomed()) {
            return false;
        }
        MapGroup left = path.removeLast();
        // The popped group is a child of the new view, so it is a valid focus there.
        focus = left;
        return true;
    }

    /** The groups below {@code from} down to and including {@code target}, or {@code null} if unreachable. */
    private static @Nullable List<MapGroup> stepsTo(MapGroup from, MapGroup target) {
        for (MapGroup child : from.groups()) {
            if (child == target) {
                // A mutable list is needed because each caller up the recursion prepends its own
                // group with add(0, …).
                return new ArrayList<>(List.of(child));
            }
            List<MapGroup> deeper = stepsTo(child, target);
            if (deeper != null) {
                deeper.add(0, child);
                return deeper;
            }
        }
        return null;
    }

    /**
     * Compares by identity rather than equals, matching the identity maps in MapLayout.
     */
    private static boolean contains(List<MapNode> nodes, MapNode node) {
        for (MapNode candidate : nodes) {
            if (candidate == node) {
                return true;
            }
        }
        return false;
    }

    @NotNull MapGroup root() {
        return root;
    }
}
