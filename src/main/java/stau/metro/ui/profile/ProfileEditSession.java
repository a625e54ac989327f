/*
 * Tracks one editing session over a repository's profiles, for one project or the IDE-wide scope.
 * The constructor snapshots every stored profile and records the current selection. markModified,
 * profileCreated and profileDeleted keep the modified list and the snapshots in step with the
 * editor. saveModified then writes the modified profiles out, while revert restores them from
 * storage or from snapshots and re-selects the initial profile. Profiles are compared with ==, so
 * two equal-looking profile objects are tracked separately.
 */
package stau.metro.ui.profile;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.profile.MetricInstance;
import stau.metro.profile.MetricsProfile;
import stau.metro.profile.MetricsProfileRepository;

/**
 * Bookkeeping of one profile editing session: which profiles were modified but not yet saved, the
 * initially selected profile, and a snapshot of what each profile contained when it was last saved
 * (the session start counts).
 *
 * <p>Profiles are tracked by instance identity.
 */
final class ProfileEditSession {
    /**
     * A modified profile whose storage could not be written, with the I/O error that caused it.
     */
    record SaveFailure(@NotNull MetricsProfile profile, @NotNull IOException cause) {
    }

    private final MetricsProfileRepository repository;
    private final @Nullable Project project;
    /**
     * Kept in insertion order with no duplicates by identity; saveModified writes and otherOwnerOf
     * searches in this order.
     */
    private final List<MetricsProfile> modified = new ArrayList<>();
    /**
     * Holds deep copies of each non-prebuilt profile's metric instances, keyed by identity;
     * prebuilt profiles never get an entry.
     */
    private final Map<MetricsProfile, List<MetricInstance>> lastSaved = new IdentityHashMap<>();
    private @Nullable MetricsProfile initialSelection;

    ProfileEditSession(@NotNull MetricsProfileRepository repository) {
        this(repository, null);
    }

    /**
     * @param project the project whose profiles are edited, or {@code null} for the IDE-wide ones
     */
    ProfileEditSession(@NotNull MetricsProfileRepository repository, @Nullable Project project) {
        this.repository = repository;
        this.project = project;
        // Captured once here and replaced only by applied(); revert re-selects whatever it holds.
        initialSelection = repository.getSelectedProfile(project);

        for (MetricsProfile stored : repository.getProfiles(project)) {
            rememberSaved(stored);
        }
    }

    /**
     * Marks {@code profile} as modified since the last save. Duplicates are ignored.
     */
    void markModified(@Nullable MetricsProfile profile) {
        if (profile != null && !isModified(profile)) {
            modified.add(profile);
        }
    }

    boolean hasModifications() {
        return !modified.isEmpty();
    }

    /**
     * Persists all modified profiles and refreshes their snapshots. On a write error the failed — and
     * the following — profiles stay modified.
     *
     * @return the first failure, or {@code null} when everything was saved
     */
    @Nullable SaveFailure saveModified() {
        // Iterates a copy because forget removes entries from modified inside the loop. With three
        // modified profiles where the second fails, the first is saved and forgotten while the
        // second and third stay modified.
        for (MetricsProfile profile : modifiedProfiles()) {
            try {
                MetricsProfileRepository.persistProfile(profile);
                // The snapshot is taken after the write succeeds, so a later revert falls back to
                // the state just saved.
                rememberSaved(profile);
                forget(profile);
            } catch (IOException e) {
                return new SaveFailure(profile, e);
            }
        }
        return null;
    }

    /**
     * Registers a profile created during the session; it counts as saved.
     */
    void profileCreated(@NotNull MetricsProfile profile) {
        rememberSaved(profile);
    }

    /**
     * Registers a profile deleted during the session, so it is neither saved nor reverted.
     */
    void profileDeleted(@NotNull MetricsProfile profile) {
        forget(profile);
        lastSaved.remove(profile);
    }

    /**
     * After applying the current state the initial selection is the saved state as well.
     */
    void applied() {
        initialSelection = repository.getSelectedProfile(project);
    }

    /**
     * A copy of the profile, filled with its last saved state where a snapshot exists.
     */
    @NotNull MetricsProfile savedVersionOf(@NotNull MetricsProfile profile) {
        // Starts from a copy of the current profile and overwrites its instances with the
        // snapshot; a prebuilt or unregistered profile has no snapshot, so its copy keeps the
        // current instances.
        MetricsProfile saved = new MetricsProfile(profile);
        List<MetricInstance> instances = lastSaved.get(profile);

        if (instances != null) {
            saved.copyFrom(instances);
        }

        return saved;
    }

    /**
     * The name of another modified profile that references the instance, or {@code null} if no
     * modified profile but {@code shown} does.
     */
    @Nullable String otherOwnerOf(@NotNull MetricInstance instance, @Nullable MetricsProfile shown) {
        for (MetricsProfile profile : modified) {
            // The instance is compared by identity with what the profile holds for the same
            // metric, so an equal but separate instance does not count.
            if (profile != shown && profile.getMetricInstance(instance.getMetric()) == instance) {
                return profile.getName();
            }
        }

        return null;
    }

    /**
     * Reverts every modified profile to its stored state, or to its last saved snapshot when it
     * cannot be reloaded from storage, and restores the initial selection.
     */
    void revert() {
        for (MetricsProfile profile : modified) {
            // The snapshot is only a fallback: if the reload reports failure and no snapshot
            // exists, the profile keeps its edited state.
            if (!repository.reloadProfileFromStorage(profile)) {
                List<MetricInstance> saved = lastSaved.get(profile);

                if (saved != null) {
                    profile.copyFrom(saved);
                    // The change is announced by profile name only after the instances have been
                    // replaced.
                    MetricsProfileRepository.publishProfileChanged(profile.getName());
                }
            }
        }

        // Cleared after the loop, since clearing first would leave nothing to revert.
        modified.clear();
        restoreInitialSelection();
    }

    /**
     * The modified profiles, by instance identity.
     */
    List<MetricsProfile> modifiedProfiles() {
        return new ArrayList<>(modified);
    }

    private boolean isModified(MetricsProfile profile) {
        for (MetricsProfile each : modified) {
            if (each == profile) {
                return true;
            }
        }

        return false;
    }

    private void forget(MetricsProfile profile) {
        modified.removeIf(each -> each == profile);
    }

    private void rememberSaved(MetricsProfile saved) {
        if (!saved.isPrebuilt()) {
            // Each MetricInstance goes through its copy constructor, so later edits to the profile
            // do not reach the snapshot; toList yields an unmodifiable list.
            lastSaved.put(saved, saved.getMetricInstances().stream().map(MetricInstance::new).toList());
        }
    }

    private void restoreInitialSelection() {
        if (initialSelection == null) {
            return;
        }

        // A prebuilt selection is set back directly; a user profile is first resolved through
        // currentVersionOf, and if that yields null the selection is left as it is.
        if (initialSelection.isPrebuilt()) {
            repository.setSelectedProfile(initialSelection);
            return;
        }

        MetricsProfile stored = repository.currentVersionOf(initialSelection);

        if (stored != null) {
            repository.setSelectedProfile(stored);
        }
    }
}
