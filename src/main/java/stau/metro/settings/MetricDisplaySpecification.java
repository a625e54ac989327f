/*
 * Keeps one table layout per metric level, keyed by the level's export name and written as table
 * entries under a metrics_layout tag. Every access locks StauMetroConfig.LOCK, the monitor that
 * also guards the config that owns these layouts.
 */
package stau.metro.settings;

import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.XMap;

import java.util.HashMap;
import java.util.Map;

import stau.metro.core.MetricLevel;

@Tag("metrics_layout")
public final class MetricDisplaySpecification {
    @XMap(
            propertyElementName = "tables",
            keyAttributeName = "category",
            entryTagName = "table"
    )
    private final Map<String, MetricTableSpecification> specs = new HashMap<>();

    public MetricTableSpecification getSpecification(MetricLevel level) {
        synchronized (StauMetroConfig.LOCK) {
            // A level with no stored layout gets a fresh default one that stays in the map, so
            // changes made through the returned object are persisted.
            return specs.computeIfAbsent(level.exportName(), key -> new MetricTableSpecification());
        }
    }

    /** A deep copy of every table specification. */
    MetricDisplaySpecification copy() {
        synchronized (StauMetroConfig.LOCK) {
            var result = new MetricDisplaySpecification();
            specs.forEach((level, table) -> result.specs.put(level, table.copy()));
            return result;
        }
    }
}
