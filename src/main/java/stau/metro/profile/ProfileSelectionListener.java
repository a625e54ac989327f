package stau.metro.profile;

import org.jetbrains.annotations.NotNull;

/// Receives notifications about changes of the currently selected project-profile.
public interface ProfileSelectionListener {

    /// Invoked when the selected project-profile changes.
    ///
    /// @param selected The newly selected project-profile.
    void profileSelected(@NotNull MetricsProfile selected);
}
