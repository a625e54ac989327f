/*
 * Base class for the plugin's message bundles. It resolves keys against the locale that StauLocale
 * chooses instead of the locale AbstractBundle would pick. getMessage always goes through
 * currentBundle, and bundle loads the properties with the subclass's class loader and the
 * no-fallback control.
 */
package stau.metro.i18n;

import com.intellij.AbstractBundle;

import java.util.Locale;
import java.util.ResourceBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public abstract class StauBundle extends AbstractBundle {

    // Disables the JVM default locale fallback, so a locale without a bundle of its
    // own does not silently resolve to the bundle of the JVM default locale.
    private static final ResourceBundle.Control NO_JVM_LOCALE_FALLBACK =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    @NonNls
    private final String pathToBundle;
    /**
     * Taken from bundleClass, so lookups use the loader that loaded the subclass.
     */
    private final ClassLoader classLoader;

    protected StauBundle(@NotNull final Class<?> bundleClass, @NotNull @NonNls final String pathToBundle) {
        super(bundleClass, pathToBundle);
        this.pathToBundle = pathToBundle;
        this.classLoader = bundleClass.getClassLoader();
    }

    /**
     * Overrides the inherited lookup, so every message goes through the plugin locale.
     */
    @Override
    public @NotNull @Nls String getMessage(@NotNull final String key, @NotNull final Object... params) {
        return AbstractBundle.message(currentBundle(), key, params);
    }

    protected final @NotNull ResourceBundle currentBundle() {
        return bundle(StauLocale.current());
    }

    protected final @NotNull ResourceBundle bundle(final @NotNull Locale locale) {
        // ResourceBundle.getBundle caches the bundles it loads, so calling this for every message
        // does not reload the file each time.
        return ResourceBundle.getBundle(pathToBundle, locale, classLoader, NO_JVM_LOCALE_FALLBACK);
    }
}
