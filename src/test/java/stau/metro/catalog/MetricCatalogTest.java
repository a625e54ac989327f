/*
 * Checks the bundled metric catalog and names: the catalog loads without a problem reported, and
 * every metric the registered providers offer has a name, an abbreviation and a catalog concept.
 */
package stau.metro.catalog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.Host;
import stau.metro.core.Metric;
import stau.metro.core.MetricProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetricCatalogTest {

  @Test
  void everyRegisteredMetricHasNamesAndACatalogConcept() throws IOException, CatalogFormatException {
    Set<String> catalogued = new HashSet<>();
    try (InputStream in = MetricCatalog.class.getResourceAsStream("/catalog/metrics-catalog.xml")) {
      // The loader reports any problem of the catalog by throwing.
      MetricCatalogLoader.load(in).forEach(concept -> catalogued.addAll(concept.metricIds()));
    }
    Properties names = new Properties();
    try (InputStream in = MetricCatalog.class.getResourceAsStream("/messages/MetricNamesBundle.properties")) {
      names.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }
    Host.boot();
    List<String> faults = new ArrayList<>();
    int metrics = 0;
    for (MetricProvider provider : MetricProvider.EXTENSION_POINT_NAME.getExtensionList()) {
      for (Metric metric : provider.getMetrics()) {
        metrics++;
        String id = metric.getId();
        if (!names.containsKey(id + ".name")) faults.add(id + " has no name");
        if (!names.containsKey(id + ".abbreviation")) faults.add(id + " has no abbreviation");
        if (!catalogued.contains(id)) faults.add(id + " is not in the catalog");
      }
    }
    assertTrue(metrics > 300, "metrics: " + metrics);
    assertEquals(List.of(), faults);
  }
}
