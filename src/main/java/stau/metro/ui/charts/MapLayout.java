/*
 * Builds, once at construction, the full nested rectangle geometry for a group tree, and is
 * read-only afterwards. The recursive box method splits each group's interior by line-count
 * weight, among its child groups if it has any and otherwise among its items. While it recurses it
 * records every result in three lookup maps. The root box never gets a title band, and nested
 * boxes get one only when they are large enough. Point queries (cellAt, titleAt) walk down from
 * the root box, while rectOf and cellOf answer from the maps by node identity or element name.
 */
package stau.metro.ui.charts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A nested <em>squarified treemap</em> of a metro map. Every group becomes a box; a nested box
 * that is large enough keeps a title band along its top, and the rest of its interior is filled
 * either by its child groups or, when it has none, by its item cells. Both groups and items are
 * weighted by their line count.
 *
 * <p>Cells and boxes are immutable geometry with no Swing and no tree references; the view only
 * paints and hit-tests.
 */
final class MapLayout {

    /**
     * The outermost box, at 0,0 with the full requested width and height.
     */
    private final Box root;
    private final double titleHeight;
    /**
     * Keyed by element name, so when two items share a name the one laid out later (depth-first,
     * in group order) replaces the earlier entry.
     */
    private final Map<String, Cell> cells = new HashMap<>();
    /**
     * Identity maps: lookups need the very MapItem or MapGroup instance that was laid out,
     * whatever its equals does.
     */
    private final Map<MapItem, Cell> itemCells = new IdentityHashMap<>();
    private final Map<MapGroup, Box> groupBoxes = new IdentityHashMap<>();

    /** One leaf area: an item over a non-empty rectangle. */
    record Cell(@NotNull MapItem item, double x, double y, double width, double height) {

        /**
         * Half-open test: the left and top edges are inside, the right and bottom edges are not. A
         * point on an edge shared by two neighbours therefore hits only one of them, e.g. x=10
         * belongs to the cell starting at 10, not the one ending there.
         */
        boolean contains(double px, double py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    /**
     * A group and its areas. {@code boxes} and {@code cells} are mutually exclusive: a group
     * with child groups holds only boxes; a group without them holds only cells.
     */
    record Box(
        @NotNull MapGroup group,
        double x,
        double y,
        double width,
        double height,
        boolean titled,
        @NotNull List<Box> boxes,
        @NotNull List<Cell> cells
    ) {

        boolean contains(double px, double py) {
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    /** A plain rectangle with its top-left corner and size: the model the keyboard navigation steers through. */
    record Rect(double x, double y, double width, double height) {

        double centreX() {
            return x + width / 2.0;
        }

        double centreY() {
            return y + height / 2.0;
        }
    }

    private MapLayout(@NotNull MapGroup root, double width, double height, double titleHeight) {
        // Must be assigned before box runs, because the title rule and band offset read it.
        this.titleHeight = titleHeight;
        // The root passes false for canHaveTitle, so it never has a title band and its children
        // fill its whole area.
        this.root = box(root, 0, 0, width, height, false);
    }

    static @NotNull MapLayout of(@NotNull MapGroup root, double width, double height, double titleHeight) {
        return new MapLayout(root, width, height, titleHeight);
    }

    private Box box(MapGroup group, double x, double y, double width, double height, boolean canHaveTitle) {
        // With titleHeight 20 a nested box needs height at least 60 and width at least 80 to be
        // titled; smaller boxes give their whole area to their contents.
        boolean titled = canHaveTitle && height >= 3 * titleHeight && width >= 4 * titleHeight;
        double top = titled ? y + titleHeight : y;
        double inner = titled ? height - titleHeight : height;

        List<Box> boxes = new ArrayList<>(group.groups().size());
        List<Cell> boxCells = new ArrayList<>(group.items().size());
        // Child groups take precedence: the items of a group that has child groups never get
        // cells.
        if (!group.groups().isEmpty()) {
            double[] weights = new double[group.groups().size()];
            for (int i = 0; i < weights.length; i++) {
                weights[i] = group.groups().get(i).lines();
            }
            // The result is read as four values per weight (x, y, width, height) at offset 4*i,
            // laid over the interior below any title band.
            double[] rects = Squarify.layout(weights, x, top, width, inner);
            for (int i = 0; i < weights.length; i++) {
                // Zero-area rectangles are skipped, so such a child group gets no Box and no
                // groupBoxes entry, and rectOf later returns null for it.
                if (hasArea(rects, i)) {
                    boxes.add(box(group.groups().get(i), rects[4 * i], rects[4 * i + 1], rects[4 * i + 2], rects[4 * i + 3], true));
                }
            }
        } else {
            double[] weights = new double[group.items().size()];
            for (int i = 0; i < weights.length; i++) {
                weights[i] = group.items().get(i).lines();
            }
            double[] rects = Squarify.layout(weights, x, top, width, inner);
            for (int i = 0; i < weights.length; i++) {
                if (hasArea(rects, i)) {
                    MapItem item = group.items().get(i);
                    Cell cell = new Cell(item, rects[4 * i], rects[4 * i + 1], rects[4 * i + 2], rects[4 * i + 3]);
                    boxCells.add(cell);
                    // Each cell is registered both by element name and by item identity, for
                    // cellOf and rectOf.
                    cells.put(item.element().name(), cell);
                    itemCells.put(item, cell);
                }
            }
        }

        // The box keeps its outer rectangle, title band included; the child lists are frozen with
        // List.copyOf.
        Box box = new Box(group, x, y, width, height, titled, List.copyOf(boxes), List.copyOf(boxCells));
        groupBoxes.put(group, box);
        return box;
    }

    /** Only strictly positive areas exist as painted and hit-testable cells. */
    private static boolean hasArea(double[] rects, int i) {
        return rects[4 * i + 2] > 0 && rects[4 * i + 3] > 0;
    }

    @NotNull Box root() {
        return root;
    }

    /** The item cell under a point, or {@code null} for gaps and title bands. */
    @Nullable Cell cellAt(double x, double y) {
        Box box = root;
        if (!box.contains(x, y)) {
            return null;
        }
        while (true) {
            // A point in a title band is rejected before looking deeper, so bands never yield a
            // cell.
            if (box.titled() && y < box.y() + titleHeight) {
                return null;
            }
            // A box without child boxes is a leaf that holds only cells; a box with child boxes
            // holds no cells.
            if (box.boxes().isEmpty()) {
                for (Cell cell : box.cells()) {
                    if (cell.contains(x, y)) {
                        return cell;
                    }
                }
                return null;
            }
            Box inside = null;
            for (Box child : box.boxes()) {
                if (child.contains(x, y)) {
                    inside = child;
                    break;
                }
            }
            // The point falls in a gap, such as space left by a child dropped for having no area.
            if (inside == null) {
                return null;
            }
            box = inside;
        }
    }

    /** The group whose title band lies under a point, or {@code null}. */
    @Nullable Box titleAt(double x, double y) {
        Box box = root;
        if (!box.contains(x, y)) {
            return null;
        }
        while (true) {
            Box inside = null;
            for (Box child : box.boxes()) {
                if (child.contains(x, y)) {
                    inside = child;
                    break;
                }
            }
            if (inside == null) {
                return null;
            }
            box = inside;
            if (box.titled() && y < box.y() + titleHeight) {
                return box;
            }
        }
    }

    /** Where a node is painted — a cell for an item, a box for a group — or {@code null} if absent. */
    @Nullable Rect rectOf(@NotNull MapNode node) {
        // MapNode is sealed to MapItem and MapGroup, so anything that is not an item is a group and
        // is looked up among the boxes.
        if (node instanceof MapItem item) {
            Cell cell = itemCells.get(item);
            // A fresh Rect is built on each call, so callers cannot change the stored geometry.
            return cell == null ? null : new Rect(cell.x(), cell.y(), cell.width(), cell.height());
        }
        Box box = groupBoxes.get(node);
        return box == null ? null : new Rect(box.x(), box.y(), box.width(), box.height());
    }

    /** The cell showing {@code element}, looked up by its name. */
    @Nullable Cell cellOf(@NotNull String element) {
        return cells.get(element);
    }
}
