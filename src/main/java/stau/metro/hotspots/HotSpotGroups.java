/*
 * Arranges the sorted hot spot list into a two-level tree. typesOf lists the run's interface and
 * class elements; ownerOf finds, for a method key, the longest prefix that is such a type. group
 * files each method hot spot under that owner's group, while every other hot spot keys its own
 * group. One builder exists per level and element, so a type hot spot and the methods filed under
 * it end up in the same entry, placed where either first appeared. nameIn gives a method's label
 * relative to its owner.
 */
package stau.metro.hotspots;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.MetricLevel;
import stau.metro.run.MetricsRun;
import stau.metro.run.RowKeys;

/**
 * Groups a {@link HotSpot} list for the hierarchical view of the hot-spots panel. Every hot
 * method is counted exactly once:
 *
 * <ol>
 *   <li>A method hot spot attaches to its <strong>nearest enclosing measured type</strong>
 *       (interface or class of the run), found by progressive shortening of the method's
 *       reference.</li>
 *   <li>Without an enclosing type, the method <strong>stays hanging loose</strong> in the
 *       list.</li>
 * </ol>
 */
public final class HotSpotGroups {

    /**
     * Level and element of one group. For an owner, the level comes from typesOf.
     */
    private record Key(MetricLevel level, String element) {}

    /**
     * Mutable accumulator for one group. hotSpot stays null unless the type itself appears in the
     * list.
     */
    private static final class Builder {
        private final Key key;
        private HotSpot hotSpot;
        private final List<HotSpot> methods = new ArrayList<>();

        private Builder(final Key key) {
            this.key = key;
        }
    }

    private HotSpotGroups() {}

    /**
     * The known owners of {@code run}: its interfaces and classes by reference, mapped to their
     * level.
     */
    public static @NotNull Map<String, MetricLevel> typesOf(final @NotNull MetricsRun run) {
        // Classes are added after interfaces, so a reference measured at both levels maps to
        // CLASS.
        final Map<String, MetricLevel> types = new HashMap<>();
        for (String element : run.getResults(MetricLevel.INTERFACE).getMeasuredObjects()) {
            types.put(element, MetricLevel.INTERFACE);
        }
        for (String element : run.getResults(MetricLevel.CLASS).getMeasuredObjects()) {
            types.put(element, MetricLevel.CLASS);
        }
        return types;
    }

    /**
     * The nearest enclosing owner of {@code methodKey} among {@code types}, by progressive
     * shortening of the reference — at the dot/dollar boundaries before the parameter list, so
     * dots in the argument types do not count. Otherwise {@code null}.
     */
    public static @Nullable String ownerOf(final @NotNull String methodKey,
                                           final @NotNull Set<String> types) {
        if (types.isEmpty()) return null;
        final String plain = RowKeys.plain(methodKey);
        final String qualifier = RowKeys.qualifierOf(methodKey);
        final int parenthesis = plain.indexOf('(');
        final int end = parenthesis < 0 ? plain.length() : parenthesis;
        // Scans backwards from the character before the parenthesis down to index 1, so the
        // longest prefix is tried first and the innermost type wins. Index 0 is never a cut point.
        // Example: plain a.B$C.m(x.Y) tries a.B$C, then a.B, then a, each with the qualifier
        // appended.
        for (int i = end - 1; i > 0; i--) {
            final char c = plain.charAt(i);
            if (c == '.' || c == '$') {
                // The candidate owner carries the method key's qualifier.
                final String owner = plain.substring(0, i) + qualifier;
                if (types.contains(owner)) return owner;
            }
        }
        return null;
    }

    /**
     * The method key relative to its owner, without a leading dot.
     */
    public static @NotNull String nameIn(final @NotNull String methodKey, final @NotNull String owner) {
        // Relies on the owner's plain form being a prefix of the method's, as ownerOf ensures.
        // Example: owner a.B and method a.B.m() give .m() and then m(). Owner a.B for key a.B$C.m
        // keeps $C.m.
        final String rest = RowKeys.plain(methodKey).substring(RowKeys.plain(owner).length());
        return rest.startsWith(".") ? rest.substring(1) : rest;
    }

    /**
     * Groups the flat {@link HotSpot} list into groups in order of first appearance; hanging
     * methods keep list order. The hot spot of a type with hanging methods remains its parent —
     * with matching level and element. An owner without its own hot spot stays a
     * <em>pure parent</em> (hot spot {@code null}).
     */
    public static @NotNull List<HotSpotGroup> group(final @NotNull List<HotSpot> hotSpots,
                                                   final @NotNull Map<String, MetricLevel> types) {
        final Map<Key, Builder> builders = new LinkedHashMap<>();
        for (HotSpot hotSpot : hotSpots) {
            // Only method hot spots are looked up; a type hot spot always keys its own group.
            final String owner = hotSpot.level() == MetricLevel.METHOD
                ? ownerOf(hotSpot.element(), types.keySet())
                : null;
            if (owner != null) {
                // types.get(owner) is never null here, since ownerOf only returns members of
                // types.keySet().
                final Key key = new Key(types.get(owner), owner);
                builders.computeIfAbsent(key, Builder::new).methods.add(hotSpot);
            } else {
                final Key key = new Key(hotSpot.level(), hotSpot.element());
                // Should the same level and element appear twice, the later hot spot replaces the
                // earlier one.
                builders.computeIfAbsent(key, Builder::new).hotSpot = hotSpot;
            }
        }
        final List<HotSpotGroup> groups = new ArrayList<>(builders.size());
        for (Builder builder : builders.values()) {
            // Each group's method list is copied, so groups never change afterwards. An owner that
            // never appears itself keeps hotSpot null.
            groups.add(new HotSpotGroup(builder.key.level(), builder.key.element(), builder.hotSpot,
                                        List.copyOf(builder.methods)));
        }
        return List.copyOf(groups);
    }
}
