/*
 * Extension point through which plugins contribute metrics and prebuilt metric profiles; each
 * registered provider is asked for both lists.
 */
package stau.metro.core;

import com.intellij.openapi.extensions.ExtensionPointName;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Supplies metrics and prebuilt metric profiles through an extension point. */
public interface MetricProvider {

  ExtensionPointName<MetricProvider> EXTENSION_POINT_NAME =
      ExtensionPointName.create("stau.metro.metricProvider");

  @NotNull List<Metric> getMetrics();

  /** The prebuilt metric profiles this provider offers. */
  @NotNull List<PrebuiltMetricProfile> getPrebuiltProfiles();
}
