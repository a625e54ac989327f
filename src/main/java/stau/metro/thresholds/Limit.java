/*
 * One threshold: the side and level it guards, its value and its origin.
 */
package stau.metro.thresholds;

import org.jetbrains.annotations.NotNull;

import stau.metro.profile.Side;
import stau.metro.profile.ThresholdLevel;

public record Limit(@NotNull Side side, @NotNull ThresholdLevel level, double value, @NotNull Source source) {}
