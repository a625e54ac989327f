/*
 * Turns a measured element's key into its display label. The project level always gets its
 * localized name. Otherwise the label is the description of a file type found as the key's
 * original object in the current or earlier results.
 */
package stau.metro.run;

import com.intellij.openapi.fileTypes.FileType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.MetricLevel;
import stau.metro.i18n.MetroBundle;

/**
 * Resolves the human-readable label for a measured element.
 */
public final class ElementNames {

    private ElementNames() {}

    /**
     * Names the element for display. The project level is labelled with its localized name; an element whose
     * original object is a file type is labelled with that type's description; anything else with its key.
     *
     * @param level the level the element belongs to
     * @param results the results consulted first
     * @param snapshot earlier results, consulted when {@code results} has no original for the key, or {@code null}
     * @param key the element's measured key
     * @return the label to render
     */
    @NotNull
    public static String of(@NotNull MetricLevel level, @NotNull MetricsResult results, @Nullable MetricsResult snapshot,
                             @NotNull String key) {
        if (level == MetricLevel.PROJECT) {
            return MetroBundle.message("ui.element.project");
        }
        var original = results.getOriginalForMeasuredObject(key);
        // The snapshot is only a fallback, consulted when the current results have no original, so
        // a current original always wins.
        if (original == null && snapshot != null) {
            original = snapshot.getOriginalForMeasuredObject(key);
        }
        // A missing original and an original that is not a file type both fall back to the raw
        // key.
        return original instanceof FileType type ? type.getDescription() : key;
    }
}
