/*
 * Keeps a project's Metrics Profiles as saved XML elements keyed by name and builds MetricsProfile
 * objects from them only when first asked for. The platform calls getState to write the file and
 * loadState to read it. loadState drops invalid names and names that repeat in another case,
 * replaces the saved map, and, if profiles were already built, rebuilds them all on the EDT and
 * publishes every affected name. add, save and delete change both the built map and the saved
 * element, then schedule a project save. The lock guards the saved map and the one-time build,
 * while the built map is a ConcurrentHashMap read without it.
 */
package stau.metro.profile;

import com.intellij.ide.SaveAndSyncHandler;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and edits a project's own Metrics Profiles in {@code stau-metro-profiles.xml}.
 * The format is the compact {@code METRICS_PROFILE} one, plus the file-level
 * {@value #FORMAT_VERSION_ATTRIBUTE} attribute so that another layout is recognizable.
 *
 * <p>The saved elements are the source of truth. The ready-to-use profiles are built
 * from them on first use and rebuilt when the state is loaded again.
 */
@Service(Service.Level.PROJECT)
@State(name = "StauMetroProfiles", storages = @Storage(ProjectProfiles.FILE_NAME))
public final class ProjectProfiles implements PersistentStateComponent<Element>, Disposable {

    public @NonNls static final String FILE_NAME = "stau-metro-profiles.xml";

    /** The file-format version this tool reads and writes. */
    public static final int FORMAT_VERSION = 1;
    /**
     * Written only when at least one profile is saved, and compared on load against
     * FORMAT_VERSION.
     */
    @NonNls static final String FORMAT_VERSION_ATTRIBUTE = "formatVersion";

    private static final Logger LOG = Logger.getInstance(ProjectProfiles.class);

    private final @NotNull Project project;
    /** Guards {@link #saved} and the building of {@link #profiles}. */
    private final Object lock = new Object();
    /**
     * A TreeMap, so getState writes the elements in name order and the file stays stable between
     * saves; keys are exact-case names, unique ignoring case after loadState.
     */
    private final Map<String, Element> saved = new TreeMap<>();
    /** The ready-to-use profiles; null until used for the first time. */
    private volatile @Nullable Map<String, MetricsProfile> profiles = null;

    public ProjectProfiles(@NotNull Project project) {
        this.project = project;
    }

    public static @NotNull ProjectProfiles getInstance(@NotNull Project project) {
        return project.getService(ProjectProfiles.class);
    }

    /** Whether the project is not the default project and not disposed. */
    public static boolean isAvailable(final @Nullable Project project) {
        return project != null && !project.isDefault() && !project.isDisposed();
    }

    @NotNull Project getProject() {
        return project;
    }

    // --- Reading ---------------------------------------------------------------------

    /** The project's own Metrics Profiles, sorted by name. */
    public @NotNull List<MetricsProfile> getProfiles() {
        // A copy, so callers cannot change the loaded map; String order is case-sensitive, so
        // 'Zeta' sorts before 'alpha'.
        final List<MetricsProfile> list = new ArrayList<>(profiles().values());
        list.sort(Comparator.comparing(MetricsProfile::getName));
        return list;
    }

    /** The profile of that exact name, or {@code null}. */
    public @Nullable MetricsProfile getProfile(final @NotNull String name) {
        // Exact-case lookup: 'build gate' does not find 'Build Gate', unlike profileExists.
        return profiles().get(name);
    }

    /** Case-insensitive name check: 'Build Gate' matches 'build gate'. */
    public boolean profileExists(final @NotNull String name) {
        // Linear scan over all names; checking this before add keeps the case-insensitive
        // uniqueness that loadState enforces.
        return profiles().keySet().stream().anyMatch(each -> each.equalsIgnoreCase(name));
    }

    /** Whether this very instance is one of the loaded profiles. */
    public boolean holds(final @NotNull MetricsProfile profile) {
        // Identity, not equals: an instance replaced by reload or reloadAll no longer counts, even
        // under the same name.
        return profiles().values().stream().anyMatch(each -> each == profile);
    }

    // --- persistence (PersistentStateComponent) --------------------------------------

    @Override
    public @NotNull Element getState() {
        // With no saved profiles the result is a bare state element without the version attribute.
        final Element state;
        synchronized (lock) {
            state = new Element("state");
            if (!saved.isEmpty()) {
                state.setAttribute(FORMAT_VERSION_ATTRIBUTE, String.valueOf(FORMAT_VERSION));
                // Clones, so the returned tree shares no elements with the saved map.
                saved.values().forEach(stored -> state.addContent(stored.clone()));
            }
        }
        return state;
    }

    @Override
    public void loadState(final @NotNull Element state) {
        final var version = state.getAttributeValue(FORMAT_VERSION_ATTRIBUTE);
        // A differing version only logs a warning and reading goes on; a missing attribute is read
        // without any warning.
        if (version != null && ProfileTransfer.parseVersion(version) != FORMAT_VERSION) {
            LOG.warn("The project profiles of " + project + " have format version " + version
                + "; this version of Stau Metro reads version " + FORMAT_VERSION + ", as far as it can");
        }
        // A file written by hand may show a name twice in different case; the first one wins.
        final Map<String, Element> read = new TreeMap<>();
        // Maps each lowercase name to the first original spelling; Locale.ROOT keeps case folding
        // independent of the default locale.
        final Map<String, String> lowerCase = new TreeMap<>();
        for (final Element each : state.getChildren("METRICS_PROFILE")) {
            final var name = each.getAttributeValue("name");
            if (name == null || !ProfileNames.isValid(name)) {
                LOG.warn("Project profile '" + name + "' of " + project + " not loaded: the name is not valid");
                continue;
            }
            // For 'Build Gate' then 'build gate', the second call returns 'Build Gate', so the
            // second element is skipped.
            final var other = lowerCase.putIfAbsent(name.toLowerCase(Locale.ROOT), name);
            if (other != null) {
                LOG.warn("Project profile '" + name + "' of " + project + " not loaded: '" + other
                    + "' has the same name");
                continue;
            }
            // Cloned so the stored element is detached from the tree the platform passed in.
            read.put(name, each.clone());
        }
        // Parsing happens outside the lock; only the swap of the saved map is locked.
        final boolean inUse;
        synchronized (lock) {
            saved.clear();
            saved.putAll(read);
            // Profiles already in use must be rebuilt from the new state.
            inUse = profiles != null;
        }
        if (inUse) {
            // The rebuild notifies listeners, so it runs on the EDT.
            if (ApplicationManager.getApplication().isDispatchThread()) {
                reloadAll();
            } else {
                // The project's disposed condition cancels the call if the project closes first;
                // reloadAll checks disposal again.
                ApplicationManager.getApplication().invokeLater(this::reloadAll, project.getDisposed());
            }
        }
    }

    @Override
    public void dispose() {
        // Only a repository that was ever created needs to know.
        final var repository = ApplicationManager.getApplication().getServiceIfCreated(MetricsProfileRepository.class);
        if (repository != null) {
            // Lets the repository drop this store's profiles when the project closes.
            repository.projectClosed(this);
        }
    }

    // --- Writing ---------------------------------------------------------------------

    /** The ready-to-use profiles; empty before the first use. */
    @NotNull List<MetricsProfile> loadedProfiles() {
        // Reads the volatile field once and never triggers the build, unlike profiles().
        final var current = profiles;
        return current == null ? List.of() : new ArrayList<>(current.values());
    }

    /** Creating a project-owned Metrics Profile. */
    void add(final @NotNull MetricsProfile profile) {
        // The store is set first, so the profile already points here when it is put and saved.
        profile.setProjectStore(this);
        // Replaces any loaded profile with the same exact name.
        profiles().put(profile.getName(), profile);
        save(profile);
    }

    /** Saving a change. */
    void save(final @NotNull MetricsProfile profile) {
        // The element is built outside the lock and keyed by the current name.
        final var element = MetricsProfileXml.compactElement(profile, profile.storedName());
        synchronized (lock) {
            saved.put(profile.getName(), element);
        }
        // The file is written later by the platform through getState.
        scheduleSave();
    }

    /** Deleting a profile and its saved element. */
    void delete(final @NotNull MetricsProfile profile) {
        // Removes by identity or by name, so a stale instance under the same name goes too.
        profiles().values().removeIf(each -> each == profile || each.getName().equals(profile.getName()));
        synchronized (lock) {
            saved.remove(profile.getName());
        }
        scheduleSave();
    }

    /**
     * Rebuilds a profile from its saved element and replaces the loaded instance.
     * Returns the new instance; {@code null} if there is no saved element or it
     * cannot be read.
     */
    @Nullable MetricsProfile reload(final @NotNull MetricsProfile profile) {
        final Element element;
        synchronized (lock) {
            element = saved.get(profile.getName());
        }
        // Building happens outside the lock; on failure the loaded map stays unchanged and null is
        // returned.
        final var loaded = element == null ? null : build(element);
        if (loaded != null) {
            final var current = profiles();
            // Removes the old instance even if it sits under another key, and anything already
            // under the new name.
            current.values().removeIf(each -> each == profile || each.getName().equals(loaded.getName()));
            current.put(loaded.getName(), loaded);
        }
        return loaded;
    }

    /** Rebuilds the ready-to-use profiles after the state was loaded again. */
    private void reloadAll() {
        if (project.isDisposed()) {
            return;
        }
        // inUse was true, so this returns the existing map and builds nothing.
        final var before = profiles();
        final Map<String, MetricsProfile> after = new ConcurrentHashMap<>();
        // Built under the lock so a concurrent save cannot change the saved map mid-iteration;
        // readers see the old or new map whole through the volatile swap.
        synchronized (lock) {
            for (final Element each : saved.values()) {
                final var profile = build(each);
                if (profile != null) {
                    after.put(profile.getName(), profile);
                }
            }
            profiles = after;
        }
        final var repository = MetricsProfileRepository.getInstance();
        // The repository gets the old map so it can drop the stale instances.
        repository.projectProfilesReloaded(this, before);
        // The old objects are no longer in there, yet they may be in open views: the
        // change is published by name, not by instance.
        final List<String> names = new ArrayList<>(before.keySet());
        // Old names plus new ones: before {A, B} and after {B, C} publish A, B and C.
        after.keySet().stream().filter(name -> !before.containsKey(name)).forEach(names::add);
        names.forEach(MetricsProfileRepository::publishProfileChanged);
    }

    /**
     * Double-checked locking over the volatile field; elements that fail to build stay out of the
     * map but remain saved, so getState still writes them back.
     */
    private Map<String, MetricsProfile> profiles() {
        var current = profiles;
        if (current == null) {
            synchronized (lock) {
                current = profiles;
                if (current == null) {
                    current = new ConcurrentHashMap<>();
                    for (final Element each : saved.values()) {
                        final var profile = build(each);
                        if (profile != null) {
                            current.put(profile.getName(), profile);
                        }
                    }
                    profiles = current;
                }
            }
        }
        return current;
    }

    /**
     * Reads the element, lets the repository complete the profile, then binds it to this store;
     * null if the element cannot be read.
     */
    private @Nullable MetricsProfile build(final Element element) {
        final var repository = MetricsProfileRepository.getInstance();
        final var profile = MetricsProfileXml.read(element, repository);
        if (profile == null) {
            return null;
        }
        repository.complete(profile);
        profile.setProjectStore(this);
        return profile;
    }

    private void scheduleSave() {
        // In unit tests there is no write to the project directory.
        if (!project.isDefault() && !ApplicationManager.getApplication().isUnitTestMode()) {
            SaveAndSyncHandler.getInstance().scheduleProjectSave(project);
        }
    }
}
