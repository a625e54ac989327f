/*
 * Checks that prebuilt profiles which several metric providers give under one id are merged: the
 * profile the repository offers enables the metrics of all of them.
 */
package stau.metro.profile;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Host;
import stau.metro.core.MetricProvider;
import stau.metro.core.PrebuiltMetricProfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetricsProfileRepositoryTest {

  @Test
  void prebuiltProfilesOfOneIdHoldTheMetricsOfEveryProvider() {
    Host.boot();
    // One metric of each provider: default (file types, general module and project metrics),
    // Java and Kotlin.
    assertTrue(enabledIn("lines-of-code").containsAll(Set.of("filetype.loc", "class.loc", "project.kotlin-lines")));
    assertTrue(enabledIn("file-count").containsAll(Set.of("filetype.files", "project.java-files", "project.kotlin-files")));
    assertTrue(enabledIn("quick-health-check").containsAll(Set.of("project.test-ratio", "method.cc")));
    for (String id : Set.of(PrebuiltMetricProfile.QUICK_HEALTH_CHECK, "lines-of-code", "file-count")) {
      Set<String> given = new HashSet<>();
      for (MetricProvider provider : MetricProvider.EXTENSION_POINT_NAME.getExtensionList()) {
        for (PrebuiltMetricProfile profile : provider.getPrebuiltProfiles()) {
          if (profile.getId().equals(id)) {
            given.addAll(profile.getMetricIds());
          }
        }
      }
      assertEquals(given, enabledIn(id), id);
    }
  }

  private static Set<String> enabledIn(String id) {
    MetricsProfile profile = MetricsProfileRepository.getInstance().getPrebuiltProfile(id);
    assertNotNull(profile, id);
    return profile.getMetricInstances().stream().filter(MetricInstance::isEnabled)
        .map(instance -> instance.getMetric().getId()).collect(Collectors.toSet());
  }
}
