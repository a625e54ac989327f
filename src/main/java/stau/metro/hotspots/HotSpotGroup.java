package stau.metro.hotspots;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.MetricLevel;

/**
 * One tree entry of the hot-spots list view: a <em>leaf</em> (a type or method hot spot without
 * hot methods — a plain list entry) or a <em>parent</em> with a <strong>non-empty</strong>
 * {@link #methods}. Groups are the output of {@link HotSpotGroups#group}; all details stay with
 * the wrapped {@link HotSpot}s.
 *
 * <p>{@link #hotSpot} is the hot spot of a type or method element itself; it is {@code null} for
 * an owner that ranks as a hot spot only because a method of its own is one (see {@link
 * HotSpotGroups}).
 */
public record HotSpotGroup(@NotNull MetricLevel level, @NotNull String element,
                           @Nullable HotSpot hotSpot, @NotNull List<HotSpot> methods) {}
