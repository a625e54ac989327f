/*
 * Decides which locale the plugin's texts use. A temporary override wins first. When no IDE
 * application is running, the answer is English. Otherwise the configured PluginLanguage is
 * resolved against the IDE locale.
 */
package stau.metro.i18n;

import com.intellij.DynamicBundle;
import com.intellij.openapi.application.ApplicationManager;

import java.util.Locale;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.settings.StauMetroConfig;

public final class StauLocale {

    public static final Locale SPANISH = Locale.of("es");

    /**
     * Static and volatile, so a value set by withOverride is visible to every thread that calls
     * current, not only the caller.
     */
    private static volatile @Nullable Locale override;

    private StauLocale() {}

    public static @NotNull Locale current() {
        final Locale forced = override;
        if (forced != null) return forced;
        // Without an application, the settings and the IDE locale are not consulted, and English
        // is returned.
        if (ApplicationManager.getApplication() == null) return Locale.ENGLISH;
        return resolve(StauMetroConfig.getInstance().getLanguage(), DynamicBundle.getLocale());
    }

    static @NotNull Locale resolve(final @NotNull PluginLanguage language, final @NotNull Locale ideLocale) {
        return switch (language) {
            case EN -> Locale.ENGLISH;
            case ES -> SPANISH;
            // AUTO compares only the language part, so any Spanish IDE locale, such as es-MX,
            // gives Spanish and anything else gives English.
            case AUTO -> SPANISH.getLanguage().equals(ideLocale.getLanguage()) ? SPANISH : Locale.ENGLISH;
        };
    }

    public static synchronized <T> T withOverride(final @NotNull Locale locale, final @NotNull Supplier<T> action) {
        // The previous value is restored in finally, so nested overrides unwind in order and an
        // exception in action still removes this one.
        final Locale previous = override;
        override = locale;
        try {
            return action.get();
        } finally {
            override = previous;
        }
    }
}
