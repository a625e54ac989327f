/*
 * Builds the tree drawn as the chart map. The root is named empty and holds one group per package;
 * at the method level each package holds one group per source file, and elements sit in the lowest
 * groups as MapItem entries. The tree is built from mapped elements only, meaning those with a
 * code span, with the first span kept per name. Their lines and fills are derived, and they are
 * bucketed in sorted maps by package and file path. Leaves and parents are then built bottom up,
 * so each node's lines are the sum of its children. File groups are renamed to bare file names,
 * with a qualifier that tells apart same-named files in one package.
 */
package stau.metro.ui.charts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.MetricLevel;
import stau.metro.ui.results.ChartElement;

/**
 * Group of the chart map: a package of the contained elements, or a single source file whose
 * elements are its {@link #items}.
 *
 * <p>Elements are grouped by their package; on the method level they are further grouped by the
 * source file that houses them.
 */
record MapGroup(

    @NotNull String name,

    @NotNull List<MapGroup> groups,

    /**
     * Direct elements, in the order they are drawn.
     */
    @NotNull List<MapItem> items,

    /**
     * Sum of the lines of all elements of the group, in all of its nested groups.
     */
    long lines,

    /**
     * The directories dividing same named groups, joined by a slash; empty if the name is unique.
     */
    @NotNull String qualifier

) implements MapNode {
    /**
     * Creates a node with an empty qualifier; only qualify sets a non-empty one.
     */
    MapGroup(
            final @NotNull String name,
            final @NotNull List<MapGroup> groups,
            final @NotNull List<MapItem> items,
            final long lines
    ) {
        this(name, groups, items, lines, "");
    }


    /** Groups are drawn biggest first. */
    private static final Comparator<MapGroup> GROUP_ORDER =
        Comparator.comparingLong(MapGroup::lines).reversed().thenComparing(MapGroup::name);

    /** Elements are drawn biggest first. */
    private static final Comparator<MapItem> ITEM_ORDER =
        Comparator.comparingInt(MapItem::lines).reversed()
            .thenComparing(item -> item.element().name());


    /**
     * Builds the tree of the given elements bottom up, its root named empty.
     *
     * @param level      metric level of the elements
     * @param thresholds {@code true} to fill by the threshold zones of the values
     * @param elements   elements of the project
     * @param spans      code spans by element name; elements without one are excluded from the
     *                   tree
     */
    static @NotNull MapGroup of(
            final @NotNull MetricLevel level,
            final boolean thresholds,
            final @NotNull List<ChartElement> elements,
            final @NotNull Map<String, CodeSpan> spans) {
        final List<ChartElement> mapped = new ArrayList<>();
        final Map<String, CodeSpan> mappedSpans = new HashMap<>();

        for (final ChartElement element : elements) {
            final var span = spans.get(element.name());

            // putIfAbsent keeps only the first element of a duplicated name, so no name is drawn
            // twice.
            if (span != null && mappedSpans.putIfAbsent(element.name(), span) == null) {
                mapped.add(element);
            }
        }

        final var lines = CodeSpans.ownLines(mappedSpans);
        // Fills are ranked among the mapped elements only, so excluded elements do not affect the
        // tones.
        final var fills = MapFills.of(mapped, thresholds);
        final var byFile = level == MetricLevel.METHOD;

        // Elements by package, and for methods also by source file
        final Map<String, Map<String, List<MapItem>>> packages = new TreeMap<>();

        for (final ChartElement element : mapped) {
            final var span = mappedSpans.get(element.name());
            final var item = new MapItem(element,
                shortName(element.name(), span.packageName()),
                lines.get(element.name()),
                fills.get(element.name()));

            // Without file grouping, every item of a package goes under the key "", which the else
            // branch below reads back.
            packages.computeIfAbsent(span.packageName(), name -> new TreeMap<>())
                .computeIfAbsent(byFile ? span.path() : "", name -> new ArrayList<>())
                .add(item);
        }

        final List<MapGroup> packageGroups = new ArrayList<>(packages.size());

        for (final var aPackage : packages.entrySet()) {
            if (byFile) {
                final List<MapGroup> files = new ArrayList<>(aPackage.getValue().size());

                for (final var file : aPackage.getValue().entrySet()) {
                    files.add(leaf(file.getKey(), file.getValue()));
                }

                // Qualifying runs before parent, so the name tie-break in GROUP_ORDER sees the
                // final file names.
                qualify(files, aPackage.getKey());

                packageGroups.add(parent(aPackage.getKey(), files));
            } else {
                packageGroups.add(leaf(aPackage.getKey(), aPackage.getValue().get("")));
            }
        }

        return parent("", packageGroups);
    }

    /**
     * Builds a tree node with no nested groups, its items sorted biggest first.
     */
    private static @NotNull MapGroup leaf(
            final @NotNull String name, final @NotNull List<MapItem> items) {
        // The caller's list is sorted in place before being copied.
        items.sort(ITEM_ORDER);

        long lines = 0L;

        for (final MapItem item : items) {
            lines += item.lines();
        }

        return new MapGroup(name, List.of(), List.copyOf(items), lines);
    }

    /**
     * Renames the given file nodes from their paths to their file names and adds to each the
     * shortest directory chain that tells it apart from other files with the same name.
     */
    private static void qualify(final @NotNull List<MapGroup> files, final @NotNull String packageName) {
        final Map<String, List<String>> pathsByName = new HashMap<>();

        for (final MapGroup file : files) {
            pathsByName.computeIfAbsent(fileName(file.name()), name -> new ArrayList<>())
                .add(file.name());
        }

        for (var i = 0; i < files.size(); i += 1) {
            final var path = files.get(i).name();
            final var same = pathsByName.get(fileName(path));
            // The candidate list holds the full directories of all same-named files, including
            // this one. For directories mod/a/src and mod/b/src, the tail src matches both, while
            // a/src matches one, so the qualifier is a/src.
            final var qualifier = same.size() < 2
                ? ""
                : root(path, packageName,
                      same.stream().map(other -> root(other, packageName, List.of())).toList());

            final var file = files.get(i);

            files.set(i, new MapGroup(
                fileName(path), file.groups(), file.items(), file.lines(), qualifier));
        }
    }

    /**
     * Name of the file of the given path without the directories leading to it.
     */
    private static @NotNull String fileName(final @NotNull String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Directory of the given file path without the package folders; with other directories given,
     * the shortest trailing chain of it that no more than one of them shares.
     */
    private static @NotNull String root(
            final @NotNull String path,
            final @NotNull String packageName,
            final @NotNull List<String> others) {
        // A path with no slash gives an empty parent, because the lastIndexOf result of -1 is
        // raised to 0.
        final var parent = path.substring(0, Math.max(0, path.lastIndexOf('/')));
        final var packagePath = "/" + packageName.replace('.', '/');
        // Package folders are stripped from the end; for example, parent mod/a/src/x/y with
        // package x.y becomes mod/a/src. In the default package the parent is kept whole.
        final var directory = !packageName.isEmpty() && parent.endsWith(packagePath)
            ? parent.substring(0, parent.length() - packagePath.length())
            : parent;

        if (others.isEmpty()) {
            return directory;
        }

        final var segments = directory.split("/");

        // Tails shorter than the whole directory are tried, growing by one segment each time. If
        // none is unique enough, the full directory is returned below.
        for (var count = 1; count < segments.length; count += 1) {
            final var tail = String.join("/",
                List.of(segments).subList(segments.length - count, segments.length));

            // A count below 2 means only this file's own directory has that tail.
            if (others.stream()
                    .filter(other -> other.equals(tail) || other.endsWith("/" + tail))
                    .count() < 2L) {
                return tail;
            }
        }

        return directory;
    }

    /**
     * Builds a tree node from the given nested groups, sorted biggest first.
     */
    private static @NotNull MapGroup parent(
            final @NotNull String name, final @NotNull List<MapGroup> groups) {
        // The caller's list is sorted in place, then copied into the node.
        groups.sort(GROUP_ORDER);

        long lines = 0L;

        for (final MapGroup group : groups) {
            lines += group.lines();
        }

        return new MapGroup(name, List.copyOf(groups), List.of(), lines);
    }

    /**
     * Draw label of the given element: its name without the chain of packages leading to it, since
     * the folders of the map already place it.
     */
    private static String shortName(final @NotNull String name, final @NotNull String packageName) {
        // The trailing dot keeps package stau.metro from matching a name such as stau.metrox.Foo.
        final var prefix = packageName + ".";

        return !packageName.isEmpty() && name.startsWith(prefix)
            ? name.substring(prefix.length())
            : name;
    }


    /**
     * All elements of the group, in this and all of its nested groups.
     */
    @NotNull List<MapItem> allItems() {
        // Direct items come first, followed depth-first by the items of the nested groups in their
        // drawn order.
        final List<MapItem> all = new ArrayList<>(items);

        for (final MapGroup group : groups) {
            all.addAll(group.allItems());
        }

        return all;
    }
}
