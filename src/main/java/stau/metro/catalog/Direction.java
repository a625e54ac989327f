/*
 * Lists the three directions a catalog concept can declare and maps each to a key and a localized
 * label.
 */
package stau.metro.catalog;

import java.util.Locale;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetricHelpBundle;

/** Which observed value counts as worse for a concept. */
public enum Direction {
    
    HIGHER_IS_WORSE,
    HIGHER_IS_BETTER,
    /** The value is a fact, not good or bad. */
    NEUTRAL;

    /** The lowercase name, and the suffix of the {@code direction.<key>} i18n entry. */
    public @NotNull @NonNls String key() {
        // Locale.ROOT keeps the key stable under any default locale; HIGHER_IS_WORSE becomes
        // "higher_is_worse".
        return name().toLowerCase(Locale.ROOT);
    }

    /** Localized label; the {@link #key()} is the fallback. */
    public @NotNull @Nls String displayName() {
        // A missing bundle entry makes find return null, so the raw key is shown instead.
        String localized = MetricHelpBundle.find("direction." + key());
        return localized != null ? localized : key();
    }
}
