/*
 * Checks a typed profile name in two stages: ProfileNames.isValid decides whether the form is
 * acceptable, then the repository rejects names already taken in the given scope. A malformed name
 * is mapped to one of four message keys, and getErrorText returns null only when both checks pass.
 */
package stau.metro.ui.profile;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.InputValidatorEx;

import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricsProfileRepository;
import stau.metro.profile.ProfileNames;

/**
 * Validates a profile name typed by the user: a valid name and no profile in the repository
 * already carrying it.
 */
class ProfileNameValidator implements InputValidatorEx {
    private final MetricsProfileRepository repository;
    private final @Nullable Project inProject;

    ProfileNameValidator(MetricsProfileRepository repository) {
        this(repository, null);
    }

    /**
     * @param inProject the project the profile is created in, or {@code null} for an IDE-wide one
     */
    ProfileNameValidator(MetricsProfileRepository repository, @Nullable Project inProject) {
        this.repository = repository;
        this.inProject = inProject;
    }

    @Override
    public @Nullable String getErrorText(String inputString) {
        if (!ProfileNames.isValid(inputString)) {
            return MetroBundle.message(invalidNameKey(inputString));
        }

        // Reached only after the form check passes, so a malformed name never reaches the
        // repository lookup.
        if (repository.profileExists(inputString, inProject)) {
            return MetroBundle.message("ui.profile.create-failed-duplicate", inputString);
        }

        return null;
    }

    private static String invalidNameKey(String name) {
        if (name.isBlank()) {
            return "profile.name.empty";
        }

        // Trailing dots or spaces get their own message and are tested before the reserved check.
        if (name.endsWith(".") || name.endsWith(" ")) {
            return "profile.name.trailing";
        }

        // If prefixing an underscore alone makes the name valid, its characters are acceptable and
        // it is reported as reserved; a name that still fails with the prefix is reported as
        // invalid.
        return ProfileNames.isValid("_" + name) ? "profile.name.reserved" : "profile.name.invalid";
    }

    @Override
    public boolean canClose(String inputString) {
        // Closing follows the same rule that checkInput applies to the typed text.
        return checkInput(inputString);
    }
}
