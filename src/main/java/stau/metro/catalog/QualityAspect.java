/*
 * Lists the quality aspects and derives each aspect's bundle keys from its constant name. Display
 * text is read from MetricHelpBundle, with a fallback when an entry is missing.
 */
package stau.metro.catalog;

import java.util.Locale;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetricHelpBundle;

/** The aspects the metrics of the repository group by. */
public enum QualityAspect {
    /**
     * Constant names become part of the bundle keys through key(); PACKAGE_DESIGN maps to
     * aspect.package_design.name.
     */
    SIZE,
    COMPLEXITY,
    COUPLING,
    COHESION,
    INHERITANCE,
    ENCAPSULATION,
    DOCUMENTATION,
    TESTING,
    PACKAGE_DESIGN;

    /** The bundle key prefix of this aspect, eg {@code testing} for {@code aspect.testing.name}. */
    public @NotNull
    @NonNls String key() {
        // Locale.ROOT keeps the lower-casing the same under any default locale, so keys stay
        // stable.
        return name().toLowerCase(Locale.ROOT);
    }

    /** The (language-dependent) name of the aspect, falling back to its key. */
    public @NotNull
    @Nls String displayName() {
        final String found = MetricHelpBundle.find("aspect." + key() + ".name");
        // Unlike description(), a missing name falls back to the key, such as cohesion, rather
        // than to an empty string.
        return found != null ? found : key();
    }

    /** The (language-dependent) explanation of the aspect, empty when absent. */
    public @NotNull
    @Nls String description() {
        final String found = MetricHelpBundle.find("aspect." + key() + ".description");
        return found != null ? found : "";
    }
}
