/*
 * The application's registry of metrics and metrics profiles. On first use it reads every
 * metricProvider extension: their metrics, keyed by id, and their prebuilt profiles, where
 * profiles of one id from several providers are merged into one holding all their metrics. Each
 * profile holds an instance of every known metric, enabled for its members. IDE profiles are read
 * through ProfileStorage on first use and kept here; project profiles stay in their project's
 * ProjectProfiles and are looked up there by name whenever asked for. The selection is kept in
 * StauMetroConfig as the prebuilt id or the profile name, with flags for its origin. Changes of a
 * profile's content are announced on PROFILE_CHANGED, a new selection on PROFILE_SELECTED.
 */
package stau.metro.profile;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.core.MetricProvider;
import stau.metro.core.PrebuiltMetricProfile;
import stau.metro.i18n.MetroBundle;
import stau.metro.settings.StauMetroConfig;

/**
 * Every metric and every metrics profile the plug-in knows: prebuilt, IDE-wide and per project,
 * and which one is selected.
 */
@Service
public final class MetricsProfileRepository implements MetricRepository {

  /** Announces, by profile name, that a profile's content changed. */
  public static final Topic<ProfileChangeListener> PROFILE_CHANGED =
      new Topic<>(ProfileChangeListener.class, Topic.BroadcastDirection.NONE);

  /** Announces that another profile was selected. */
  public static final Topic<ProfileSelectionListener> PROFILE_SELECTED =
      new Topic<>(ProfileSelectionListener.class, Topic.BroadcastDirection.NONE);

  /** Guards the lazily read state below. */
  private final Object lock = new Object();
  /** Every provider's metrics by id, in provider order; null until first used. */
  private @Nullable Map<String, Metric> metrics;
  /** The merged member ids of each prebuilt profile, by profile id. */
  private @Nullable Map<String, Set<String>> prebuiltIds;
  /** The prebuilt profiles by id, in display order. */
  private @Nullable Map<String, MetricsProfile> prebuilt;
  /** The IDE profiles, sorted by name; null until first used. */
  private @Nullable List<MetricsProfile> ideProfiles;
  /** Project stores whose project closed; their profiles count as gone. */
  private final Set<ProjectProfiles> closedStores = Collections.newSetFromMap(new WeakHashMap<>());

  public static @NotNull MetricsProfileRepository getInstance() {
    return ApplicationManager.getApplication().getService(MetricsProfileRepository.class);
  }

  // --- Metrics ---------------------------------------------------------------------

  @Override
  public @Nullable Metric getMetric(@NotNull String id) {
    return metrics().get(id);
  }

  /**
   * Completes a profile read in the compact form: metrics now known are restored from the kept
   * elements, and every other known metric the profile lacks is added disabled, with every
   * threshold inherited, as the compact form left it out.
   */
  public void complete(@NotNull MetricsProfile profile) {
    profile.restoreUnloadedMetrics(this);
    for (Metric metric : metrics().values()) {
      if (profile.getMetricInstance(metric) == null) {
        profile.addMetricInstance(new MetricInstance(metric));
      }
    }
  }

  // --- Looking profiles up ---------------------------------------------------------

  /** The prebuilt and the IDE profiles, prebuilt ones first in their display order. */
  public @NotNull MetricsProfile[] getProfiles() {
    synchronized (lock) {
      List<MetricsProfile> profiles = new ArrayList<>(prebuilt().values());
      profiles.addAll(ideList());
      return profiles.toArray(MetricsProfile.EMPTY_ARRAY);
    }
  }

  /** The prebuilt, the IDE and, when available, the given project's profiles, in that order. */
  public @NotNull MetricsProfile[] getProfiles(@Nullable Project project) {
    List<MetricsProfile> profiles = new ArrayList<>(List.of(getProfiles()));
    if (ProjectProfiles.isAvailable(project)) {
      profiles.addAll(ProjectProfiles.getInstance(project).getProfiles());
    }
    return profiles.toArray(MetricsProfile.EMPTY_ARRAY);
  }

  /** The prebuilt profile of that id, or {@code null}. */
  public @Nullable MetricsProfile getPrebuiltProfile(@NotNull String id) {
    synchronized (lock) {
      return prebuilt().get(id);
    }
  }

  /** The IDE profile of exactly that name, or {@code null}. */
  public @Nullable MetricsProfile getProfileByName(@NotNull String name) {
    for (MetricsProfile profile : ideProfiles()) {
      if (profile.getName().equals(name)) {
        return profile;
      }
    }
    return null;
  }

  /**
   * Whether the store the profile would go to holds a profile of that name, ignoring case: the
   * IDE profiles when {@code target} is null, else the project's.
   */
  public boolean profileExists(@NotNull String name, @Nullable Project target) {
    if (target != null) {
      return ProjectProfiles.isAvailable(target) && ProjectProfiles.getInstance(target).profileExists(name);
    }
    return ideProfiles().stream().anyMatch(profile -> profile.getName().equalsIgnoreCase(name));
  }

  /** The suggestion itself when it is free in the target store, else the suggestion numbered. */
  public @NotNull String generateNewProfileName(@NotNull String suggestion, @Nullable Project target) {
    return ProfileNames.nextFree(suggestion, name -> profileExists(name, target));
  }

  /** The repository's current instance of the profile, or {@code null} when it no longer exists. */
  public @Nullable MetricsProfile currentVersionOf(@NotNull MetricsProfile profile) {
    String prebuiltId = profile.getPrebuiltId();
    if (prebuiltId != null) {
      return getPrebuiltProfile(prebuiltId);
    }
    ProjectProfiles store = profile.projectStore();
    if (store != null) {
      return isOpen(store) ? store.getProfile(profile.getName()) : null;
    }
    for (MetricsProfile each : ideProfiles()) {
      if (each == profile) {
        return each;
      }
    }
    return getProfileByName(profile.getName());
  }

  /** Whether this very instance is held by its store, so editing and saving it is meaningful. */
  public boolean isStored(@NotNull MetricsProfile profile) {
    if (profile.isPrebuilt()) {
      return false;
    }
    ProjectProfiles store = profile.projectStore();
    if (store != null) {
      return isOpen(store) && store.holds(profile);
    }
    return ideProfiles().stream().anyMatch(each -> each == profile);
  }

  /**
   * Reads a profile file, as written by the profile store or by an export, and completes it.
   *
   * @return the profile, or {@code null} when the file is no readable profile of a known format
   */
  public @Nullable MetricsProfile readProfile(@NotNull File file) {
    try {
      return ProfileTransfer.read(file.toPath(), this);
    } catch (ProfileTransfer.ImportException e) {
      return null;
    }
  }

  // --- Selection -------------------------------------------------------------------

  /**
   * The selected profile; project profiles are found in the given project. When nothing is
   * selected, or the selection no longer resolves, the Quick Health Check stands in.
   */
  public @Nullable MetricsProfile getSelectedProfile(@Nullable Project project) {
    StauMetroConfig config = StauMetroConfig.getInstance();
    String key = config.getSelectedProfile();
    MetricsProfile found = null;
    if (key != null && !key.isEmpty()) {
      if (config.isSelectedProfilePrebuilt()) {
        found = getPrebuiltProfile(key);
      } else if (config.isSelectedProfileInProject()) {
        found = ProjectProfiles.isAvailable(project) ? ProjectProfiles.getInstance(project).getProfile(key) : null;
      } else {
        found = getProfileByName(key);
      }
    }
    return found != null ? found : getPrebuiltProfile(PrebuiltMetricProfile.QUICK_HEALTH_CHECK);
  }

  /** Selects the profile and, when the selection changed, announces it. */
  public void setSelectedProfile(@NotNull MetricsProfile profile) {
    StauMetroConfig config = StauMetroConfig.getInstance();
    String key = profile.isPrebuilt() ? Objects.requireNonNull(profile.getPrebuiltId()) : profile.getName();
    boolean inProject = !profile.isPrebuilt() && profile.isProjectProfile();
    boolean changed = !key.equals(config.getSelectedProfile())
        || config.isSelectedProfilePrebuilt() != profile.isPrebuilt()
        || config.isSelectedProfileInProject() != inProject;
    config.setSelectedProfile(key);
    config.setSelectedProfilePrebuilt(profile.isPrebuilt());
    config.setSelectedProfileInProject(inProject);
    if (changed) {
      ApplicationManager.getApplication().getMessageBus().syncPublisher(PROFILE_SELECTED).profileSelected(profile);
    }
  }

  // --- Changing profiles -----------------------------------------------------------

  /**
   * Stores a copy of {@code source} under a new name in the target store: the IDE's when
   * {@code target} is null, else the project's. A copy of a prebuilt profile is an ordinary one.
   *
   * @throws IllegalArgumentException when the name is not valid or already taken there
   * @throws IOException              when the profile cannot be written
   */
  public @NotNull MetricsProfile duplicateProfile(@NotNull MetricsProfile source, @NotNull String name,
                                                  @Nullable Project target) throws IOException {
    MetricsProfile copy = new MetricsProfile(source);
    copy.setPrebuiltId(null);
    copy.setName(name);
    complete(copy);
    store(copy, target);
    return copy;
  }

  /**
   * Stores a new profile with every known metric disabled in the target store.
   *
   * @throws IllegalArgumentException when the name is not valid or already taken there
   * @throws IOException              when the profile cannot be written
   */
  public @NotNull MetricsProfile createEmptyProfile(@NotNull String name, @Nullable Project target) throws IOException {
    List<MetricInstance> instances = new ArrayList<>();
    for (Metric metric : metrics().values()) {
      instances.add(new MetricInstance(metric));
    }
    MetricsProfile profile = new MetricsProfile(name, instances);
    store(profile, target);
    return profile;
  }

  /** Deletes an IDE or project profile from its store and forgets its table layout. */
  public void deleteProfile(@NotNull MetricsProfile profile) throws IOException {
    if (profile.isPrebuilt()) {
      throw new IllegalArgumentException("A prebuilt profile cannot be deleted: " + profile.getName());
    }
    ProjectProfiles store = profile.projectStore();
    if (store != null) {
      store.delete(profile);
    } else {
      ProfileStorage.delete(profile);
      synchronized (lock) {
        ideList().removeIf(each -> each == profile || each.getName().equals(profile.getName()));
      }
    }
    StauMetroConfig.getInstance().removeDisplaySpecification(profile);
    publishProfileChanged(profile.getName());
  }

  /**
   * Writes an IDE or project profile to its store and announces the change.
   *
   * @throws IOException when the profile cannot be written
   */
  public static void persistProfile(@NotNull MetricsProfile profile) throws IOException {
    if (profile.isPrebuilt()) {
      throw new IllegalArgumentException("A prebuilt profile is not stored: " + profile.getName());
    }
    ProjectProfiles store = profile.projectStore();
    if (store != null) {
      store.save(profile);
    } else {
      ProfileStorage.save(profile);
    }
    publishProfileChanged(profile.getName());
  }

  /** Announces that the content of the profile of this name changed. */
  public static void publishProfileChanged(@NotNull String profileName) {
    ApplicationManager.getApplication().getMessageBus().syncPublisher(PROFILE_CHANGED).profileChanged(profileName);
  }

  /**
   * Replaces the profile by a fresh instance read from its store, or built anew for a prebuilt
   * one, and announces the change.
   *
   * @return {@code false} when the store has no readable version of the profile
   */
  public boolean reloadProfileFromStorage(@NotNull MetricsProfile profile) {
    MetricsProfile loaded;
    String prebuiltId = profile.getPrebuiltId();
    ProjectProfiles store = profile.projectStore();
    if (prebuiltId != null) {
      synchronized (lock) {
        Set<String> ids = prebuiltIds().get(prebuiltId);
        loaded = ids == null ? null : buildPrebuilt(prebuiltId, ids);
        if (loaded != null) {
          prebuilt().put(prebuiltId, loaded);
        }
      }
    } else if (store != null) {
      loaded = store.reload(profile);
    } else {
      loaded = ProfileStorage.load(profile, this);
      if (loaded != null) {
        complete(loaded);
        synchronized (lock) {
          List<MetricsProfile> profiles = ideList();
          profiles.removeIf(each -> each == profile || each.getName().equals(loaded.getName()));
          profiles.add(loaded);
          profiles.sort(Comparator.comparing(MetricsProfile::getName));
        }
      }
    }
    if (loaded == null) {
      return false;
    }
    publishProfileChanged(loaded.getName());
    return true;
  }

  /** Called when a project closes: the profiles of its store count as gone from then on. */
  void projectClosed(@NotNull ProjectProfiles store) {
    synchronized (lock) {
      closedStores.add(store);
    }
  }

  /**
   * Called when a project store rebuilt its profiles. The repository holds no project profile
   * instances, as it looks them up in their store by name each time, so the stale instances in
   * {@code before} have no place here to be replaced in.
   */
  void projectProfilesReloaded(@NotNull ProjectProfiles store, @NotNull Map<String, MetricsProfile> before) {
  }

  // --- Internals -------------------------------------------------------------------

  private boolean isOpen(ProjectProfiles store) {
    synchronized (lock) {
      return !closedStores.contains(store);
    }
  }

  /** Checks the name against the target store, writes the profile there and keeps it. */
  private void store(MetricsProfile profile, @Nullable Project target) throws IOException {
    String name = profile.getName();
    if (!ProfileNames.isValid(name)) {
      throw new IllegalArgumentException(MetroBundle.message("profile.name.invalid"));
    }
    if (profileExists(name, target)) {
      throw new IllegalArgumentException(MetroBundle.message("ui.profile.create-failed-duplicate", name));
    }
    if (target != null) {
      ProjectProfiles.getInstance(target).add(profile);
      return;
    }
    ProfileStorage.save(profile);
    synchronized (lock) {
      List<MetricsProfile> profiles = ideList();
      profiles.add(profile);
      profiles.sort(Comparator.comparing(MetricsProfile::getName));
    }
  }

  private Map<String, Metric> metrics() {
    synchronized (lock) {
      if (metrics == null) {
        readProviders();
      }
      return metrics;
    }
  }

  private Map<String, Set<String>> prebuiltIds() {
    synchronized (lock) {
      if (prebuiltIds == null) {
        readProviders();
      }
      return prebuiltIds;
    }
  }

  /** The live map of prebuilt profiles, built on first use; callers hold the lock. */
  private Map<String, MetricsProfile> prebuilt() {
    if (prebuilt == null) {
      List<String> ids = new ArrayList<>(prebuiltIds().keySet());
      // Listed profiles come in their display order, the rest after them by id.
      ids.sort(Comparator.comparingInt(PrebuiltMetricProfile::displayRank).thenComparing(Comparator.naturalOrder()));
      Map<String, MetricsProfile> profiles = new LinkedHashMap<>();
      for (String id : ids) {
        profiles.put(id, buildPrebuilt(id, prebuiltIds().get(id)));
      }
      prebuilt = profiles;
    }
    return prebuilt;
  }

  /** A copy of the IDE profiles, sorted by name. */
  private List<MetricsProfile> ideProfiles() {
    synchronized (lock) {
      return new ArrayList<>(ideList());
    }
  }

  /** The live list of IDE profiles, read on first use; callers hold the lock. */
  private List<MetricsProfile> ideList() {
    if (ideProfiles == null) {
      List<MetricsProfile> loaded = new ArrayList<>(ProfileStorage.loadAll(this));
      loaded.forEach(this::complete);
      ideProfiles = loaded;
    }
    return ideProfiles;
  }

  /**
   * Reads every provider once: the first metric of an id wins, and the prebuilt profiles of one
   * id are merged into the union of their metrics.
   */
  private void readProviders() {
    Map<String, Metric> known = new LinkedHashMap<>();
    Map<String, Set<String>> members = new LinkedHashMap<>();
    for (MetricProvider provider : MetricProvider.EXTENSION_POINT_NAME.getExtensionList()) {
      for (Metric metric : provider.getMetrics()) {
        known.putIfAbsent(metric.getId(), metric);
      }
      for (PrebuiltMetricProfile profile : provider.getPrebuiltProfiles()) {
        members.computeIfAbsent(profile.getId(), id -> new LinkedHashSet<>()).addAll(profile.getMetricIds());
      }
    }
    metrics = known;
    prebuiltIds = members;
  }

  /** A prebuilt profile: every known metric, enabled when it is a member. */
  private MetricsProfile buildPrebuilt(String id, Collection<String> memberIds) {
    List<MetricInstance> instances = new ArrayList<>();
    for (Metric metric : metrics().values()) {
      MetricInstance instance = new MetricInstance(metric);
      instance.setEnabled(memberIds.contains(metric.getId()));
      instances.add(instance);
    }
    MetricsProfile profile = new MetricsProfile(id, instances);
    profile.setPrebuiltId(id);
    return profile;
  }
}
