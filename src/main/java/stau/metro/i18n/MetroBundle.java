/*
 * The plugin's main UI message bundle, localized per StauLocale through StauBundle.
 */
package stau.metro.i18n;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public final class MetroBundle extends StauBundle {

    public static final String BUNDLE = "messages.MetroBundle";

    private static final MetroBundle INSTANCE = new MetroBundle();

    private MetroBundle() {
        super(MetroBundle.class, BUNDLE);
    }

    public static @NotNull @Nls String message(
            final @NotNull @PropertyKey(resourceBundle = BUNDLE) String key, final Object... params) {
        return INSTANCE.getMessage(key, params);
    }

    /**
     * Defers the lookup until get is called, so the text reflects the locale at that moment rather
     * than when the supplier was created.
     */
    public static @NotNull Supplier<String> messagePointer(
            final @NotNull @PropertyKey(resourceBundle = BUNDLE) String key, final Object... params) {
        return () -> INSTANCE.getMessage(key, params);
    }
}
