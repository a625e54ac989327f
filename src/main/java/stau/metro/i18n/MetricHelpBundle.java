/*
 * Gives access to the metric help texts in the MetricHelpBundle properties. Lookups go through
 * StauBundle, so the plugin's locale choice wins over the JVM default. message formats a required
 * key with parameters. find returns null when a key has no entry, so callers can test whether help
 * text exists. One shared INSTANCE serves all the static methods.
 */
package stau.metro.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

public final class MetricHelpBundle extends StauBundle {

    /**
     * The PropertyKey annotation on message also refers to this path, so key literals can be
     * checked against it.
     */
    public static final String BUNDLE = "messages.MetricHelpBundle";

    private static final MetricHelpBundle INSTANCE = new MetricHelpBundle();

    private MetricHelpBundle() {
        super(MetricHelpBundle.class, BUNDLE);
    }

    public static @NotNull @Nls String message(
            final @NotNull @PropertyKey(resourceBundle = BUNDLE) String key, final Object... params) {
        return INSTANCE.getMessage(key, params);
    }

    /**
     * Resolves the localized text of {@code key} from the bundle of the current
     * locale, or {@code null} when there is no entry for that locale.
     */
    public static @Nullable @Nls String find(final @NotNull @NonNls String key) {
        return find(INSTANCE.currentBundle(), key);
    }

    /**
     * Locale-explicit variant of {@link #find(String)}.
     */
    public static @Nullable @Nls String find(final @NotNull @NonNls String key, final @NotNull Locale locale) {
        return find(INSTANCE.bundle(locale), key);
    }

    private static @Nullable @Nls String find(
            final @NotNull ResourceBundle bundle, final @NotNull @NonNls String key) {
        // containsKey is checked first because getString throws MissingResourceException for an
        // absent key.
        return bundle.containsKey(key) ? bundle.getString(key) : null;
    }
}
