/*
 * Exposes the metric name texts of the MetricNamesBundle properties, localized through StauBundle
 * for display. It also offers an english lookup that always reads the English bundle, whatever the
 * current locale.
 */
package stau.metro.i18n;

import com.intellij.AbstractBundle;

import java.util.Locale;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public final class MetricNamesBundle extends StauBundle {

    public static final String BUNDLE = "messages.MetricNamesBundle";

    private static final MetricNamesBundle INSTANCE = new MetricNamesBundle();

    private MetricNamesBundle() {
        super(MetricNamesBundle.class, BUNDLE);
    }

    public static @NotNull String message(final @PropertyKey(resourceBundle = BUNDLE) String key, final Object... params) {
        return INSTANCE.getMessage(key, params);
    }

    /**
     * Returns the English text bound to the given key, or {@code null} when the
     * English bundle has no entry for it.
     */
    public static @Nullable @NonNls String english(final @NotNull @NonNls String key) {
        // Locale.ENGLISH is passed explicitly, so the result does not depend on StauLocale or on
        // its override.
        final ResourceBundle english = INSTANCE.bundle(Locale.ENGLISH);
        // AbstractBundle.message is used instead of getString, so the English text takes the same
        // message-formatting path as localized messages, here with no parameters.
        return english.containsKey(key) ? AbstractBundle.message(english, key) : null;
    }
}
