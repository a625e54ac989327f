package stau.metro.profile;

/// Where a [MetricsProfile] comes from.
public enum ProfileOrigin {

    /// Prebuilt, shipped with the plugin.
    PREBUILT,

    /// Stored in the IDE config store.
    IDE,

    /// Stored with its project.
    PROJECT,
}
