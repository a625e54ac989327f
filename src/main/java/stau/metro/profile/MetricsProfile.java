/*
 * Keeps a metrics profile in memory as metric instances keyed by metric id, plus the verbatim XML
 * elements of metrics that could not be resolved, so those are not lost. Adding an instance drops
 * any unloaded element with its id. Removing one turns it back into an element through
 * MetricsProfileXml. restoreUnloadedMetrics moves elements back into instances once a repository
 * can resolve them. A sorted list of instances is cached per locale and is cleared by adding or
 * removing. The origin is derived from prebuiltId and projectStore, and equality and hashing rest
 * on the name, the prebuilt id and the store.
 */
package stau.metro.profile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.core.PrebuiltMetricProfile;
import stau.metro.i18n.StauLocale;

/**
 * A in-memory-representation of the metrics profile. Holds the instances of all the metrics and provides methods for
 * in-memory manipulation like adding or removing metrics.
 * <p>
 * The profile does not perform any I/O operations itself.
 */
public final class MetricsProfile {

  /**
   * Empty array of metrics profiles.
   */
  public static final MetricsProfile[] EMPTY_ARRAY = new MetricsProfile[0];
  /**
   * The stored profile name. For {@link ProfileOrigin#PREBUILT prebuilt} profiles {@link #getName()} uses
   * {@link PrebuiltMetricProfile#nameFor} instead.
   */
  private String name;
  /**
   * Id of the prebuilt profile this profile originates from, or {@code null} for other profiles.
   *
   * @see PrebuiltMetricProfile
   */
  @Nullable private String prebuiltId = null;
  /**
   * The file this profile is persisted in, {@code null} if it is not persisted.
   */
  @Nullable private File storedFile = null;
  /**
   * The project store of {@link ProfileOrigin#PROJECT} profiles, {@code null} for all other profiles.
   */
  @Nullable private ProjectProfiles projectStore = null;
  /**
   * All metric instances of this profile, keyed by the {@link Metric#getId() metric id}. {@link LinkedHashMap} keeps
   * the insertion order.
   */
  private final Map<String, MetricInstance> instances = new LinkedHashMap<String, MetricInstance>();

  /**
   * The XML elements of metrics that are not loaded, keyed by the metric id. They are kept verbatim so the instances
   * can be re-created later.
   */
  private final Map<String, Element> unloaded = new LinkedHashMap<String, Element>();

  /**
   * Cached sorted view of {@link #instances} and the locale it was sorted in. Invalidated whenever the content of
   * the profile changes.
   */
  @Nullable private List<MetricInstance> sorted = null;
  /**
   * getMetricInstances compares this with StauLocale.current(), so switching locale forces a
   * re-sort even when the content did not change.
   */
  @Nullable private Locale sortedIn = null;

  /**
   * Create a new profile holding the given metric instances.
   *
   * @param name    the name of the profile
   * @param metrics the metric instances of the profile
   */
  public MetricsProfile(final String name, final Collection<MetricInstance> metrics) {
    this.name = name;
    for (final MetricInstance metric : metrics) {
      // A later instance with an already seen id replaces the earlier one but keeps the earlier
      // position, because LinkedHashMap keeps the first insertion order for a key.
      instances.put(metric.getMetric().getId(), metric);
    }
  }

  /**
   * Create a new profile holding the given metric instances and the verbatim elements of metrics that are not
   * loaded.
   *
   * @param name             the name of the profile
   * @param metrics          the loaded metric instances of the profile
   * @param unloadedMetrics  the unloaded metric elements, keyed by metric id
   */
  MetricsProfile(final String name, final Collection<MetricInstance> metrics,
                 final Map<String, Element> unloadedMetrics) {
    this(name, metrics);
    // These entries are not checked against the loaded instances, so after this constructor an id
    // can sit in both maps.
    unloaded.putAll(unloadedMetrics);
  }

  /**
   * Create a profile as an independent copy of the given profile: the name, the prebuilt id and a deep copy of every
   * metric instance (and of the unloaded metric elements). No stored file or project store is carried over.
   *
   * @param copy the profile to copy
   */
  public MetricsProfile(final MetricsProfile copy) {
    name = copy.name;
    prebuiltId = copy.prebuiltId;
    for (final MetricInstance instance : copy.instances.values()) {
      // Each instance goes through the MetricInstance copy constructor rather than being shared
      // with the source profile.
      instances.put(instance.getMetric().getId(), new MetricInstance(instance));
    }
    // JDOM's clone gives each element its own detached copy, so the two profiles never share an
    // element.
    copy.unloaded.forEach((id, element) -> unloaded.put(id, element.clone()));
  }

  /**
   * Add a metric instance to the profile. If the metric is already present (same {@link Metric#getId() id}) it is
   * replaced. An {@link #unloadedMetricElements() unloaded} element with the same id is dropped.
   *
   * @param metricInstance the metric instance to add
   */
  public void addMetricInstance(@NotNull final MetricInstance metricInstance) {
    final String id = metricInstance.getMetric().getId();
    // Replacing an existing id keeps that metric's original position in the map.
    instances.put(id, metricInstance);
    // Keeps the id out of the unloaded map, so one metric is not held in both forms.
    unloaded.remove(id);
    // The next getMetricInstances call rebuilds the sorted list.
    sorted = null;
  }

  /**
   * Remove the metric with the given id from the profile if present. The removed instance is kept as an
   * {@link #unloadedMetricElements() unloaded element}.
   *
   * @param metricId the id of the metric instance to remove
   */
  public void removeMetricInstance(@NotNull final String metricId) {
    final MetricInstance removed = instances.remove(metricId);
    if (removed != null) {
      // The removed instance is serialized so its settings survive and can come back through
      // restoreUnloadedMetrics.
      unloaded.put(metricId, MetricsProfileXml.metricElement(removed));
      // The cache is cleared only when something was removed; an unknown id changes nothing.
      sorted = null;
    }
  }

  /**
   * Re-create instances of all unloaded metrics that can now be resolved against the given repository and add them
   * to the profile. Metrics that can still not be resolved remain unloaded.
   *
   * @param metrics the metric repository to resolve the unloaded metric ids against
   */
  public void restoreUnloadedMetrics(final MetricRepository metrics) {
    // Iterates over a copy because addMetricInstance removes from unloaded inside the loop, which
    // would break iteration over the live values view.
    for (final Element element : new ArrayList<Element>(unloaded.values())) {
      // A null result means the metric still cannot be resolved, so its element stays unloaded.
      final MetricInstance instance = MetricsProfileXml.parseMetric(element, metrics);
      if (instance != null) {
        addMetricInstance(instance);
      }
    }
  }

  /**
   * Metric contents are ignored, so two profiles with the same stored name, prebuilt id and the
   * very same store object (compared by identity) are equal even with different metrics.
   */
  @Override
  public boolean equals(final Object o) {
    // Identity is given by the name, the prebuilt id and the attached project store.
    return this == o
        || o instanceof MetricsProfile other
        && name.equals(other.name)
        && Objects.equals(prebuiltId, other.prebuiltId)
        && projectStore == other.projectStore;
  }

  @Override
  public int hashCode() {
    // Equal profiles share prebuiltId and projectStore, so they also share the origin derived from
    // them, which keeps this consistent with equals.
    return Objects.hash(name, prebuiltId, getOrigin());
  }

  /**
   * Copy the values of the given instances into the matching instances of this profile. Instances without a match
   * in this profile are added as copies.
   *
   * @param metricInstances the metric instances to copy from
   */
  public void copyFrom(final List<MetricInstance> metricInstances) {
    // Update the already existing instances, add the ones that are not yet present.
    for (final MetricInstance source : metricInstances) {
      // Matching is by metric id, not by instance identity.
      final MetricInstance own = instances.get(source.getMetric().getId());
      if (own != null) {
        // Updated in place, so the existing instance object and its position in the map stay
        // unchanged.
        own.copyFrom(source);
      } else {
        // Added as a copy so this profile does not share the caller's instance.
        addMetricInstance(new MetricInstance(source));
      }
    }
  }

  /**
   * @return {@code true} if the profile has a prebuilt id, {@code false} otherwise.
   */
  public boolean isPrebuilt() {
    return prebuiltId != null;
  }

  /**
   * @return {@code true} if the profile is attached to a project store and thus is a
   *         {@link ProfileOrigin#PROJECT project profile}, {@code false} otherwise.
   */
  public boolean isProjectProfile() {
    return projectStore != null;
  }

  /**
   * @return where this profile is coming from; computed from the state of this object, see {@link ProfileOrigin}
   */
  public @NotNull ProfileOrigin getOrigin() {
    // A prebuilt id takes precedence: a profile with both a prebuilt id and a store reports
    // PREBUILT, while isProjectProfile still returns true.
    return prebuiltId != null
        ? ProfileOrigin.PREBUILT
        : (projectStore != null ? ProfileOrigin.PROJECT : ProfileOrigin.IDE);
  }

  /**
   * @return the project profiles store this profile belongs to as a project profile, {@code null} otherwise.
   */
  @Nullable ProjectProfiles projectStore() {
    return projectStore;
  }

  /**
   * Attach this profile to a project profiles store, or detach it with {@code null}.
   *
   * @param projectStore the project profiles store this profile belongs to as a project profile, or {@code null}
   */
  void setProjectStore(@Nullable final ProjectProfiles projectStore) {
    this.projectStore = projectStore;
  }

  /**
   * @return the id of the prebuilt profile this profile originates from, {@code null} for other profiles.
   * @see PrebuiltMetricProfile
   */
  @Nullable
  public String getPrebuiltId() {
    return prebuiltId;
  }

  /**
   * Set the id of the prebuilt profile this profile originates from, or {@code null}. This does not reload anything.
   *
   * @param prebuiltId the id of the prebuilt profile, or {@code null}
   */
  public void setPrebuiltId(@Nullable final String prebuiltId) {
    this.prebuiltId = prebuiltId;
  }

  /**
   * @return the name of the profile; for {@link ProfileOrigin#PREBUILT prebuilt} profiles this is their
   * {@link PrebuiltMetricProfile#nameFor default name}, otherwise the stored name.
   */
  public String getName() {
    // While a prebuilt id is set, the stored name is ignored here, so setName shows no effect
    // through this method until the id is cleared; storedName still returns it.
    return prebuiltId != null ? PrebuiltMetricProfile.nameFor(prebuiltId) : name;
  }

  /**
   * Set the name of the profile.
   *
   * @param newProfileName the new name of the profile
   */
  public void setName(final String newProfileName) {
    name = newProfileName;
  }

  /**
   * @return the file this profile is persisted in, {@code null} if this profile is not persisted.
   */
  @Nullable File getStoredFile() {
    return storedFile;
  }

  /**
   * Set the file this profile is persisted in.
   *
   * @param storedFile the file the profile is persisted in, {@code null} if it is not persisted
   */
  void setStoredFile(@Nullable final File storedFile) {
    this.storedFile = storedFile;
  }

  /**
   * @return the metric instances of the profile in their natural order.
   */
  public List<MetricInstance> getMetricInstances() {
    // Recompute whenever the profile changed or the locale was switched in between.
    final Locale locale = StauLocale.current();
    // Reads the cache field once so the check and the return use the same list.
    List<MetricInstance> list = sorted;
    if (list == null || !locale.equals(sortedIn)) {
      // Stream.sorted uses the natural ordering of MetricInstance, and toList returns an
      // unmodifiable list, so callers cannot alter the cached list.
      list = instances.values().stream().sorted().toList();
      sorted = list;
      sortedIn = locale;
    }
    return list;
  }

  /**
   * @param metric the metric to look up
   * @return the instance of the given metric in this profile, {@code null} if the metric is not part of it.
   */
  @Nullable
  public MetricInstance getMetricInstance(final Metric metric) {
    // The lookup goes by metric id, so an instance is found even for a different Metric object
    // with the same id.
    return instances.get(metric.getId());
  }

  /**
   * @param metricId the {@link Metric#getId() id} of the metric to look up
   * @return the instance of the metric with the given id in this profile, {@code null} if there is none.
   */
  @Nullable
  public MetricInstance getMetricInstance(final String metricId) {
    return instances.get(metricId);
  }

  /**
   * @return the stored name of the profile regardless of any default name.
   */
  String storedName() {
    return name;
  }

  /**
   * @return the XML elements of metrics that are not loaded; see {@link #restoreUnloadedMetrics}.
   */
  Collection<Element> unloadedMetricElements() {
    // Returns the live values view rather than a copy, so later add, remove and restore calls show
    // up in it.
    return unloaded.values();
  }

  @Override
  public String toString() {
    // Prebuilt profiles therefore print their default name, not the stored one.
    return getName();
  }
}
