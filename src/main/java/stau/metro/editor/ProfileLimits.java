/*
 * Resolves a metrics profile from a key, or takes one directly, and assesses metric values against
 * its thresholds. find maps the key prefixes to prebuilt, project or IDE profiles, and keyOf
 * builds the matching key, so a key from keyOf resolves back to its profile while that profile
 * exists. Limits are computed lazily per metric id through ThresholdResolver and kept for the
 * instance's lifetime, so assess and enabledLocalMetricsWithLimits share one resolution per
 * metric. A missing profile is allowed throughout and gives empty limits and no name.
 */
package stau.metro.editor;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.profile.MetricInstance;
import stau.metro.profile.MetricsProfile;
import stau.metro.profile.MetricsProfileRepository;
import stau.metro.profile.ProjectProfiles;
import stau.metro.thresholds.Assessment;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.ThresholdResolver;

/**
 * Threshold view of one metrics profile, addressed by a profile key (a profile name,
 * {@code prebuilt:<bundledId>} or {@code project:<name>}) or by the profile itself. Limits are
 * resolved once per metric and cached.
 */
final class ProfileLimits {

  /** Key that resolves to the selected metrics profile. */
  @NonNls static final String LAST_USED = "";

  /**
   * Prefixes are tested before plain names, so a key with one of them is never looked up as a
   * profile name.
   */
  @NonNls private static final String PREBUILT_PREFIX = "prebuilt:";
  @NonNls private static final String PROJECT_PREFIX = "project:";

  /**
   * Null when neither the key nor the selected profile yields a profile.
   */
  private final @Nullable MetricsProfile profile;
  /**
   * Keyed by metric id; computeIfAbsent on a ConcurrentHashMap runs the resolution at most once
   * per id even with concurrent callers.
   */
  private final Map<String, List<Limit>> limits = new ConcurrentHashMap<>();

  private ProfileLimits(@Nullable MetricsProfile profile) {
    this.profile = profile;
  }

  /** Limits of the profile addressed by the key. */
  static @NotNull ProfileLimits of(@NotNull String key) {
    // Without a project, project keys cannot resolve and fall back to the selected profile.
    return of(key, null);
  }

  /** Limits of the profile addressed by the key, resolved within the given project. */
  static @NotNull ProfileLimits of(@NotNull String key, @Nullable Project project) {
    // The profile is resolved once here, so later changes to which profile a key addresses are not
    // seen by this instance.
    return new ProfileLimits(find(key, project));
  }

  /** Limits of the given profile. */
  static @NotNull ProfileLimits of(@Nullable MetricsProfile profile) {
    return new ProfileLimits(profile);
  }

  /**
   * Resolves a key back to its profile, falling back to the selected profile when the key
   * addresses none.
   */
  static @Nullable MetricsProfile find(@NotNull String key) {
    return find(key, null);
  }

  /**
   * Resolves a key back to its profile within the given project, falling back to the selected
   * profile when the key addresses none.
   */
  static @Nullable MetricsProfile find(@NotNull String key, @Nullable Project project) {
    MetricsProfileRepository repository = MetricsProfileRepository.getInstance();
    MetricsProfile found = null;
    if (key.startsWith(PREBUILT_PREFIX)) {
      // For example "prebuilt:default" asks the repository for the prebuilt profile with id
      // "default".
      found = repository.getPrebuiltProfile(key.substring(PREBUILT_PREFIX.length()));
    } else if (key.startsWith(PROJECT_PREFIX)) {
      // Project profiles are looked up only when they are available for the project, otherwise the
      // key falls through to the fallback below.
      found = ProjectProfiles.isAvailable(project)
          ? ProjectProfiles.getInstance(project).getProfile(key.substring(PROJECT_PREFIX.length())) : null;
    } else if (!key.equals(LAST_USED)) {
      found = repository.getProfileByName(key);
    }
    // Any key that finds nothing, including an unknown name, falls back to the selected profile,
    // so null comes back only when that is null too.
    return found != null ? found : repository.getSelectedProfile(project);
  }

  /** Key addressing the given profile. */
  static @NotNull String keyOf(@NotNull MetricsProfile profile) {
    // Exhaustive over the origins, producing exactly the three key forms find understands.
    return switch (profile.getOrigin()) {
      case PREBUILT -> PREBUILT_PREFIX + profile.getPrebuiltId();
      case PROJECT -> PROJECT_PREFIX + profile.getName();
      case IDE -> profile.getName();
    };
  }

  /** Display name of the profile, or null without a profile. */
  @Nullable String profileName() {
    return profile == null ? null : profile.getName();
  }

  /**
   * Limits of the metric in this profile; empty when the profile has no instance for it.
   */
  @NotNull List<Limit> limits(@NotNull Metric metric) {
    // An empty list is cached too, so a metric the profile lacks is not looked up again.
    return limits.computeIfAbsent(metric.getId(), id -> {
      MetricInstance instance = profile == null ? null : profile.getMetricInstance(id);
      return instance == null ? List.of() : ThresholdResolver.effectiveLimits(instance);
    });
  }

  /** Assessment of the given value for the metric in this profile. */
  @NotNull Assessment assess(@NotNull Metric metric, double value) {
    // Reuses the cached limits, so repeated assessments of one metric resolve thresholds only
    // once.
    return ThresholdResolver.assess(limits(metric), value);
  }

  /**
   * The local metrics enabled in the profile that have limits, in the order of
   * {@link LocalMetrics#IDS}; empty without a profile.
   */
  @NotNull List<Metric> enabledLocalMetricsWithLimits() {
    List<Metric> metrics = new ArrayList<>();
    if (profile == null) {
      return metrics;
    }
    // Walking IDS rather than the profile keeps the result in the list's order.
    for (String id : LocalMetrics.IDS) {
      MetricInstance instance = profile.getMetricInstance(id);
      // Disabled instances and metrics without effective limits are left out; asking for limits
      // here also fills the cache under the metric's id.
      if (instance != null && instance.isEnabled() && !limits(instance.getMetric()).isEmpty()) {
        metrics.add(instance.getMetric());
      }
    }
    return metrics;
  }
}
