/*
 * Carries the result of one detection run together with the flags and counts that explain it. The
 * canonical constructor stores all nine values as given. The shorter constructors fill the missing
 * ones with zero, false, or a repeat of hasThresholds. hidesAccepted and errorCount derive their
 * answers from the stored fields on each call.
 */
package stau.metro.hotspots;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.thresholds.Severity;

/**
 * The outcome of one hot-spot detection run: the hot spots plus what is needed to tell an empty
 * result apart.
 *
 * @param hotSpots            the hot spots, ordered by severity, excess and number of metrics
 * @param elementCount        all measured elements of the current snapshot
 * @param hasThresholds       whether any thresholds are configured for the measured metrics
 * @param profileHasThresholds whether the profile has an enabled threshold at all — regardless
 *                             of whether the current run measured the metric behind it
 * @param needsRecalculation  whether enabled thresholds exist on metrics the stored run only
 *                            calculated
 * @param hasSnapshot         whether a previous snapshot for a trend exists
 * @param resolvedCount       hot spots of the previous snapshot that are cold again now
 * @param acceptedCount       elements whose crossings are all covered by acceptances
 * @param acceptedShown       whether accepted crossings are shown too
 */
public record HotSpotReport(@NotNull List<HotSpot> hotSpots,
                            int elementCount,
                            boolean hasThresholds,
                            boolean profileHasThresholds,
                            boolean needsRecalculation,
                            boolean hasSnapshot,
                            int resolvedCount,
                            int acceptedCount,
                            boolean acceptedShown) {

    /** The form without acceptances. */
    public HotSpotReport(final @NotNull List<HotSpot> hotSpots,
                         final int elementCount,
                         final boolean hasThresholds,
                         final boolean profileHasThresholds,
                         final boolean needsRecalculation,
                         final boolean hasSnapshot,
                         final int resolvedCount) {
        // Zero accepted and acceptedShown false mean hidesAccepted always returns false for
        // reports built this way.
        this(hotSpots, elementCount, hasThresholds, profileHasThresholds, needsRecalculation, hasSnapshot,
             resolvedCount, 0, false);
    }

    /** The {@code profileHasThresholds == hasThresholds} form without recalculation or acceptances. */
    public HotSpotReport(final @NotNull List<HotSpot> hotSpots,
                         final int elementCount,
                         final boolean hasThresholds,
                         final boolean hasSnapshot,
                         final int resolvedCount) {
        // Delegates to the seven-argument form, which in turn calls the canonical constructor.
        this(hotSpots, elementCount, hasThresholds, hasThresholds, false, hasSnapshot, resolvedCount);
    }

    public HotSpotReport(final @NotNull List<HotSpot> hotSpots,
                         final int elementCount,
                         final boolean hasThresholds,
                         final boolean profileHasThresholds,
                         final boolean needsRecalculation,
                         final boolean hasSnapshot,
                         final int resolvedCount,
                         final int acceptedCount,
                         final boolean acceptedShown) {
        // Values are stored as given; the list is not copied here, and HotSpotFinder passes a
        // List.copyOf result.
        this.hotSpots = hotSpots;
        this.elementCount = elementCount;
        this.hasThresholds = hasThresholds;
        this.profileHasThresholds = profileHasThresholds;
        this.needsRecalculation = needsRecalculation;
        this.hasSnapshot = hasSnapshot;
        this.resolvedCount = resolvedCount;
        this.acceptedCount = acceptedCount;
        this.acceptedShown = acceptedShown;
    }

    /** Whether acceptances hide anything at all. */
    public boolean hidesAccepted() {
        // True only when some element was fully accepted and accepted crossings are hidden.
        // Example: acceptedCount 2 with acceptedShown true gives false.
        return acceptedCount > 0 && !acceptedShown;
    }

    public int errorCount() {
        // Counts hot spots whose overall severity equals ERROR, recomputed on every call. The long
        // count is narrowed to int.
        return (int)hotSpots.stream().filter(hotSpot -> hotSpot.severity() == Severity.ERROR).count();
    }
}
