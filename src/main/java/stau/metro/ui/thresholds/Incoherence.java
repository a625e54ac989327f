/*
 * Defines the reasons a metric's thresholds can be incoherent, each carrying a bundle key that is
 * resolved into a user-facing message on request.
 */
package stau.metro.ui.thresholds;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.PropertyKey;

import stau.metro.i18n.MetroBundle;

/**
 * Reasons a metric's set of thresholds can be incoherent, each tied to a localized message.
 */
enum Incoherence {
    /** Warning limit set above the error limit. */
    ABOVE_ERROR_NOT_ABOVE_WARNING("threshold.editor.incoherent.above"),
    /** Warning limit set below the error limit. */
    BELOW_ERROR_NOT_BELOW_WARNING("threshold.editor.incoherent.below"),
    /** The limits overlap so that every value is flagged. */
    EVERY_VALUE_FLAGGED("threshold.editor.incoherent.overlap");

    private final String key;

    /**
     * The annotation ties each constant's key to the messages.MetroBundle resource bundle, so the
     * key must exist there.
     */
    Incoherence(@PropertyKey(resourceBundle = "messages.MetroBundle") String key) {
        this.key = key;
    }

    /** The localized, user-facing message for this incoherence. */
    @Nls
    String message() {
        // Resolves the key on every call rather than storing the text.
        return MetroBundle.message(key);
    }
}
