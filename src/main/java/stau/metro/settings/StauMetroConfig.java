/*
 * Holds the plugin's application-wide settings, persisted to stau-metro.xml with roaming disabled.
 * Scalar settings are public fields that the XML serializer writes, yet every accessor except
 * getLanguage locks LOCK, which also guards the nested layout specifications. The platform calls
 * getState for a detached deep copy to save and loadState to copy loaded values in; both go
 * through copyFrom, which clamps the history limit and replaces null values with defaults.
 * Per-profile table layouts live in displaySpecifications under origin-prefixed keys, and an entry
 * stored under a bare legacy name moves to its prefixed key the first time that profile's layout
 * is looked up.
 */
package stau.metro.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.annotations.Transient;
import com.intellij.util.xmlb.annotations.XMap;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import stau.metro.export.CsvOptions;
import stau.metro.export.CsvSeparator;
import stau.metro.i18n.PluginLanguage;
import stau.metro.profile.MetricsProfile;
import stau.metro.profile.MetricsProfileRepository;

/**
 * Saved as component StauMetro; RoamingType.DISABLED keeps the file out of settings sync.
 */
@State(
        name = "StauMetro",
        storages = @Storage(
                value = "stau-metro.xml",
                roamingType = RoamingType.DISABLED
        )
)
@Service
public final class StauMetroConfig implements PersistentStateComponent<StauMetroConfig> {
    // Guards the fields of this config and of its layout specifications.
    static final Object LOCK = new Object();

    /**
     * getState builds its snapshot copies through this constructor.
     */
    private StauMetroConfig() {
    }

    /**
     * Maps keys such as "user:Default" to that profile's layout; written as profile entries with a
     * name attribute inside a layout element.
     */
    @XMap(propertyElementName = "layout", entryTagName = "profile", keyAttributeName = "name")
    private final Map<String, MetricDisplaySpecification> displaySpecifications = new HashMap<>();

    // The active profile's key. Empty until something is selected.
    public String selectedProfile = "";
    public boolean prebuilt = false;
    // Whether the active profile is a project profile.
    public boolean selectedInProject = false;
    public boolean autoscroll = false;
    // Whether the metric table groups rows by aspect. Default ON.
    public boolean groupMetricsByAspect = true;
    // Whether to show only metrics with warnings. Default OFF.
    public boolean showOnlyWarnings = false;
    // Whether generated code is still measured. Default OFF.
    public boolean includeGeneratedCode = false;
    // UI-language override; AUTO tracks the IDE locale. `volatile` so the getter can read it without the lock.
    // Must always be non-null.
    public volatile PluginLanguage language = PluginLanguage.AUTO;
    /**
     * The CSV fields start from CsvOptions.DEFAULT; a null separator falls back to that same
     * default in copyFrom and in lastCsvOptions.
     */
    public CsvSeparator csvSeparator = CsvOptions.DEFAULT.separator();
    public boolean csvBom = CsvOptions.DEFAULT.bom();
    public boolean csvMetricIds = CsvOptions.DEFAULT.metricIds();

    // History settings.
    public static final int DEFAULT_HISTORY_LIMIT = 20;
    /**
     * Bounds enforced by clampHistoryLimit when the limit is set, read and loaded.
     */
    public static final int MIN_HISTORY_LIMIT = 1;
    public static final int MAX_HISTORY_LIMIT = 500;
    public boolean saveHistory = true;
    public int historyLimit = DEFAULT_HISTORY_LIMIT;

    // Opt-in: also measure Kotlin scripts. OFF by default.
    public boolean measureKotlinScripts = false;
    // Opt-in: also measure Gradle scripts. OFF by default.
    public boolean measureGradleScripts = false;
    // Opt-in: also measure other Kotlin platforms. OFF by default.
    public boolean measureOtherKotlinPlatforms = false;

    public static StauMetroConfig getInstance() {
        // Returns the single application-level instance, into which the platform loads saved
        // state.
        return ApplicationManager.getApplication().getService(StauMetroConfig.class);
    }

    public String getSelectedProfile() {
        synchronized (LOCK) {
            return selectedProfile;
        }
    }

    public void setSelectedProfile(String selectedProfileStorageKey) {
        synchronized (LOCK) {
            this.selectedProfile = selectedProfileStorageKey;
        }
    }

    public boolean isSelectedProfilePrebuilt() {
        synchronized (LOCK) {
            return prebuilt;
        }
    }

    public void setSelectedProfilePrebuilt(boolean b) {
        synchronized (LOCK) {
            prebuilt = b;
        }
    }

    @Transient
    public boolean isSelectedProfileInProject() {
        synchronized (LOCK) {
            return selectedInProject;
        }
    }

    public void setSelectedProfileInProject(boolean b) {
        synchronized (LOCK) {
            selectedInProject = b;
        }
    }

    public boolean isAutoscroll() {
        synchronized (LOCK) {
            return autoscroll;
        }
    }

    public void setAutoscroll(boolean b) {
        synchronized (LOCK) {
            autoscroll = b;
        }
    }

    public boolean isGroupMetricsByAspect() {
        synchronized (LOCK) {
            return groupMetricsByAspect;
        }
    }

    public void setGroupMetricsByAspect(boolean b) {
        synchronized (LOCK) {
            groupMetricsByAspect = b;
        }
    }

    public boolean isShowOnlyWarnings() {
        synchronized (LOCK) {
            return showOnlyWarnings;
        }
    }

    public void setShowOnlyWarnings(boolean b) {
        synchronized (LOCK) {
            showOnlyWarnings = b;
        }
    }

    public boolean isIncludeGeneratedCode() {
        synchronized (LOCK) {
            return includeGeneratedCode;
        }
    }

    public void setIncludeGeneratedCode(boolean b) {
        synchronized (LOCK) {
            includeGeneratedCode = b;
        }
    }

    public boolean isSaveHistory() {
        synchronized (LOCK) {
            return saveHistory;
        }
    }

    public void setSaveHistory(boolean b) {
        synchronized (LOCK) {
            saveHistory = b;
        }
    }

    public int getHistoryLimit() {
        synchronized (LOCK) {
            // Clamping again on read also covers a value written straight into the public field.
            return clampHistoryLimit(historyLimit);
        }
    }

    public void setHistoryLimit(int n) {
        synchronized (LOCK) {
            historyLimit = clampHistoryLimit(n);
        }
    }

    // Keeps the limit within [MIN_HISTORY_LIMIT, MAX_HISTORY_LIMIT].
    private static int clampHistoryLimit(int value) {
        // Example: 0 gives max(1, min(500, 0)) = 1, 750 gives 500, and 20 stays 20.
        return Math.max(MIN_HISTORY_LIMIT, Math.min(MAX_HISTORY_LIMIT, value));
    }

    public boolean isMeasureKotlinScripts() {
        synchronized (LOCK) {
            return measureKotlinScripts;
        }
    }

    public void setMeasureKotlinScripts(boolean b) {
        synchronized (LOCK) {
            measureKotlinScripts = b;
        }
    }

    public boolean isMeasureGradleScripts() {
        synchronized (LOCK) {
            return measureGradleScripts;
        }
    }

    public void setMeasureGradleScripts(boolean b) {
        synchronized (LOCK) {
            measureGradleScripts = b;
        }
    }

    public boolean isMeasureOtherKotlinPlatforms() {
        synchronized (LOCK) {
            return measureOtherKotlinPlatforms;
        }
    }

    public void setMeasureOtherKotlinPlatforms(boolean b) {
        synchronized (LOCK) {
            measureOtherKotlinPlatforms = b;
        }
    }

    public @NotNull PluginLanguage getLanguage() {
        // Read without LOCK; the volatile field makes the latest assignment visible, and copyFrom
        // turns a loaded null into AUTO.
        return language;
    }

    public void setLanguage(@NotNull PluginLanguage language) {
        synchronized (LOCK) {
            this.language = language;
        }
    }

    /** The CSV export options last remembered. */
    public @NotNull CsvOptions lastCsvOptions() {
        // The object is built under the lock, so separator, BOM and ids come from one consistent
        // state; a null separator, reachable through the public field, falls back to the default.
        synchronized (LOCK) {
            return new CsvOptions(
                    csvSeparator != null ? csvSeparator : CsvOptions.DEFAULT.separator(),
                    csvBom,
                    csvMetricIds
            );
        }
    }

    /** Remembers the given CSV export options. */
    public void rememberCsvOptions(@NotNull CsvOptions options) {
        synchronized (LOCK) {
            // All three fields change under one lock hold, so lastCsvOptions never mixes old and
            // new values.
            csvSeparator = options.separator();
            csvBom = options.bom();
            csvMetricIds = options.metricIds();
        }
    }

    /**
     * Resolves the profile's display layout, migrating a legacy name-keyed entry the first time the profile is
     * used (see {@link #getDisplaySpecification(MetricsProfile, Predicate)}).
     */
    public MetricDisplaySpecification getDisplaySpecification(MetricsProfile profile) {
        // The default check asks the profile repository whether a user profile with the legacy
        // name exists.
        return getDisplaySpecification(
                profile,
                name -> MetricsProfileRepository.getInstance().getProfileByName(name) != null
        );
    }

    // `userProfileExists` tells whether a user profile with the given name exists; a built-in only claims its
    // legacy layout when no such user profile does. Project profiles never claim legacy layouts.
    MetricDisplaySpecification getDisplaySpecification(
            MetricsProfile profile,
            Predicate<String> userProfileExists
    ) {
        // Both keys and the predicate are evaluated before LOCK is taken, so the repository lookup
        // runs outside this config's lock.
        String storageKey = layoutKey(profile);
        String legacyKey = legacyLayoutKey(profile);
        // Example: a built-in with prebuiltId "std" has legacy key "std" and claims that entry
        // only if no user profile is named "std"; a user profile always claims its bare-name
        // entry, and a project profile never does.
        boolean legacyIsMine = !profile.isProjectProfile() && (
                !profile.isPrebuilt() || !userProfileExists.test(legacyKey)
        );
        synchronized (LOCK) {
            // Migration happens at most once per profile: afterwards the prefixed key exists and
            // the legacy entry is gone, and an existing prefixed entry is never overwritten.
            if (legacyIsMine && !displaySpecifications.containsKey(storageKey)) {
                MetricDisplaySpecification legacy = displaySpecifications.remove(legacyKey);
                if (legacy != null) displaySpecifications.put(storageKey, legacy);
            }
            // An empty layout is created and stored when none exists, so changes made through the
            // returned object are kept.
            return displaySpecifications.computeIfAbsent(storageKey, k -> new MetricDisplaySpecification());
        }
    }

    /** Forgets the layout stored under the profile's key. */
    public void removeDisplaySpecification(MetricsProfile profile) {
        synchronized (LOCK) {
            // Only the prefixed key is removed; an unmigrated entry under the bare legacy name
            // stays.
            displaySpecifications.remove(layoutKey(profile));
        }
    }

    @Override
    public StauMetroConfig getState() {
        synchronized (LOCK) {
            // The serializer gets a detached copy taken under LOCK, so it reads a consistent
            // snapshot while this live instance keeps changing.
            var copy = new StauMetroConfig();
            copy.copyFrom(this);
            return copy;
        }
    }

    @Override
    public void loadState(@NotNull StauMetroConfig state) {
        synchronized (LOCK) {
            // Values are copied into this live instance instead of replacing it, so code holding
            // the result of getInstance sees the loaded settings.
            copyFrom(state);
        }
    }

    // Caller must hold LOCK.
    private void copyFrom(StauMetroConfig state) {
        selectedProfile = state.selectedProfile;
        prebuilt = state.prebuilt;
        selectedInProject = state.selectedInProject;
        autoscroll = state.autoscroll;
        groupMetricsByAspect = state.groupMetricsByAspect;
        showOnlyWarnings = state.showOnlyWarnings;
        includeGeneratedCode = state.includeGeneratedCode;
        saveHistory = state.saveHistory;
        // Values from the stored file are clamped or given defaults here, so getters never see an
        // out-of-range limit or a null language or separator.
        historyLimit = clampHistoryLimit(state.historyLimit);
        language = state.language != null ? state.language : PluginLanguage.AUTO;
        csvSeparator = state.csvSeparator != null ? state.csvSeparator : CsvOptions.DEFAULT.separator();
        csvBom = state.csvBom;
        csvMetricIds = state.csvMetricIds;
        measureKotlinScripts = state.measureKotlinScripts;
        measureGradleScripts = state.measureGradleScripts;
        measureOtherKotlinPlatforms = state.measureOtherKotlinPlatforms;
        // Copying from itself would clear the layouts before they are copied.
        if (state == this) return;
        // Layout objects returned earlier by getDisplaySpecification are replaced by copies, so
        // later changes to them no longer reach the stored state.
        displaySpecifications.clear();
        state.displaySpecifications.forEach((k, v) -> displaySpecifications.put(k, v.copy()));
    }

    // Prefixed by the profile's origin, so built-in, IDE-user and project profiles keep separate layouts even
    // when they share a name.
    private static String layoutKey(MetricsProfile profile) {
        // The switch expression has no default branch, so a new origin constant needs its own
        // prefix here before this compiles.
        String originPrefix = switch (profile.getOrigin()) {
            case PREBUILT -> BUILTIN_PREFIX;
            case IDE -> USER_PREFIX;
            case PROJECT -> PROJECT_PREFIX;
        };
        // Example: a user profile named "Default" gets "user:Default", and a built-in with
        // prebuiltId "std" gets "builtin:std".
        return originPrefix + legacyLayoutKey(profile);
    }

    // Legacy layouts are keyed by the profile's bare name (built-ins by prebuiltId).
    private static String legacyLayoutKey(MetricsProfile profile) {
        String prebuiltId = profile.getPrebuiltId();
        // A non-null prebuiltId wins over the name, whatever the profile's origin.
        return prebuiltId != null ? prebuiltId : profile.getName();
    }

    private static final String BUILTIN_PREFIX = "builtin:";
    private static final String USER_PREFIX = "user:";
    private static final String PROJECT_PREFIX = "project:";
}
