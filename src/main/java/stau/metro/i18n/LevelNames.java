/*
 * Maps each MetricLevel constant to localized display text in three forms (long, short and plural)
 * by looking up a fixed key in MetroBundle. Each method is an exhaustive switch expression, so a
 * new MetricLevel constant without a case here fails to compile. The lookup runs on every call, so
 * the text follows the locale that is active at call time.
 */
package stau.metro.i18n;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.MetricLevel;

public final class LevelNames {

    private LevelNames() {}

    /**
     * Full form. For example, CLASS resolves the key ui.level.class-long in the bundle of the
     * current plugin locale.
     */
    public static String longName(final @NotNull MetricLevel level) {
        return switch (level) {
            case CLASS -> MetroBundle.message("ui.level.class-long");
            case INTERFACE -> MetroBundle.message("ui.level.interface-long");
            case METHOD -> MetroBundle.message("ui.level.method-long");
            case MODULE -> MetroBundle.message("ui.level.module-long");
            case PACKAGE -> MetroBundle.message("ui.level.package-long");
            case FILE_TYPE -> MetroBundle.message("ui.level.file-type-long");
            case PROJECT -> MetroBundle.message("ui.level.project-long");
        };
    }

    /**
     * Abbreviated form, using the keys that end in -short.
     */
    public static String shortName(final @NotNull MetricLevel level) {
        return switch (level) {
            case CLASS -> MetroBundle.message("ui.level.class-short");
            case INTERFACE -> MetroBundle.message("ui.level.interface-short");
            case METHOD -> MetroBundle.message("ui.level.method-short");
            case MODULE -> MetroBundle.message("ui.level.module-short");
            case PACKAGE -> MetroBundle.message("ui.level.package-short");
            case FILE_TYPE -> MetroBundle.message("ui.level.file-type-short");
            case PROJECT -> MetroBundle.message("ui.level.project-short");
        };
    }

    /**
     * Plural form. FILE_TYPE uses the hyphenated key ui.level.file-type-plural, like its long and
     * short forms.
     */
    public static String pluralName(final @NotNull MetricLevel level) {
        return switch (level) {
            case CLASS -> MetroBundle.message("ui.level.class-plural");
            case INTERFACE -> MetroBundle.message("ui.level.interface-plural");
            case METHOD -> MetroBundle.message("ui.level.method-plural");
            case MODULE -> MetroBundle.message("ui.level.module-plural");
            case PACKAGE -> MetroBundle.message("ui.level.package-plural");
            case FILE_TYPE -> MetroBundle.message("ui.level.file-type-plural");
            case PROJECT -> MetroBundle.message("ui.level.project-plural");
        };
    }
}
