package stau.metro.profile;

import org.jetbrains.annotations.NotNull;

/// Receives *content* changes of project-profiles.
public interface ProfileChangeListener {

    /// Called when the project-profile stored under *profileName* has changed in content.
    ///
    /// @param profileName The name of the changed project-profile.
    void profileChanged(@NotNull String profileName);
}
