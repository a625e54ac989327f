/*
 * Translates metrics profiles between JDOM trees and files: reading builds a MetricInstance for
 * each METRIC child the repository knows and keeps a clone of every other child with an id, while
 * writing goes back through metricElement. attributeName is shared by metricElement and
 * readThreshold, so both sides agree on attribute names and on the three threshold encodings.
 */
package stau.metro.profile;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.JDOMUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;

/// JDOM serialisation of a [MetricsProfile]: the stored attribute vocabulary and the
/// translation between a profile and its XML element, shared by the IDE storage
/// ([ProfileStorage]) and the transfer format ([ProfileTransfer]).
///
/// A stored metric keeps its enabled flag and every side/level it configures: a
/// [custom][ThresholdSetting.Custom] value or `off`. A side/level left at
/// [Inherit][ThresholdSetting.Inherit] is not written, and an absent attribute reads
/// back as Inherit.
final class MetricsProfileXml {

    private static final Logger LOG = Logger.getInstance(MetricsProfileXml.class);

    private static final @NonNls String OFF = "off";

    /// The name of the root element.
    static final @NonNls String ROOT_ELEMENT = "METRICS_PROFILE";

    private static final @NonNls String METRIC_ELEMENT = "METRIC";

    private MetricsProfileXml() {}

    /**
     * Both load failures and non-profile roots are logged and become null, so a directory scan can
     * skip a bad file and go on.
     */
    static @Nullable MetricsProfile read(File file, MetricRepository repository) {
        Element root;
        try {
            root = JDOMUtil.load(file.toPath());
        } catch (JDOMException | IOException e) {
            LOG.warn("Cannot read metrics profile " + file, e);
            return null;
        }
        MetricsProfile profile = read(root, repository);
        if (profile == null) {
            LOG.warn("Not a metrics profile: " + file);
        }
        return profile;
    }

    /// The profile of *root*: every metric known to *repository* as a [MetricInstance],
    /// plus every unknown one with an id as a
    /// [raw element][MetricsProfile#unloadedMetricElements()] to round-trip untouched.
    /// `null` if *root* is not a metrics profile or has no name.
    static @Nullable MetricsProfile read(Element root, MetricRepository repository) {
        String name = root.getAttributeValue("name");
        // The root name is checked first, so other XML that happens to carry a name attribute is
        // still rejected; a blank name counts as missing.
        if (!ROOT_ELEMENT.equals(root.getName()) || name == null || name.isBlank()) {
            return null;
        }
        List<MetricInstance> metrics = new ArrayList<>(200);
        Map<String, Element> unloaded = new LinkedHashMap<>();
        for (Element element : root.getChildren(METRIC_ELEMENT)) {
            MetricInstance instance = parseMetric(element, repository);
            if (instance != null) {
                metrics.add(instance);
            } else {
                String id = element.getAttributeValue("metricId");
                // A child without metricId is dropped. If two unknown children share an id, the
                // later element is kept, while two known children with one id both become
                // instances.
                if (id != null) {
                    // Cloned so the element has no parent and can later be attached under a new
                    // root, which JDOM requires.
                    unloaded.put(id, element.clone());
                }
            }
        }
        return new MetricsProfile(name, metrics, unloaded);
    }

    /// The compact element of *profile* for transfer: metrics still at the defaults
    /// (disabled, every side/level [Inherit][ThresholdSetting.Inherit]) have nothing
    /// to pre-configure on the receiving side and are omitted; the unloaded leftovers
    /// are carried as they are, unless a loaded metric has the same id.
    static Element compactElement(MetricsProfile profile, String name) {
        Element root = new Element(ROOT_ELEMENT);
        root.setAttribute("name", name);
        // A TreeMap orders the output by metric id. Loaded metrics go in first, so putIfAbsent
        // lets them win over a leftover with the same id.
        Map<String, Element> byId = new TreeMap<>();
        for (MetricInstance metric : profile.getMetricInstances()) {
            if (!isDefault(metric)) {
                byId.put(metric.getMetric().getId(), metricElement(metric));
            }
        }
        for (Element element : profile.unloadedMetricElements()) {
            String id = element.getAttributeValue("metricId");
            if (id != null) {
                byId.putIfAbsent(id, element.clone());
            }
        }
        byId.values().forEach(root::addContent);
        return root;
    }

    /**
     * For example, a disabled metric with one Off threshold is not default and is exported, since
     * Off differs from Inherit.
     */
    private static boolean isDefault(MetricInstance metric) {
        if (metric.isEnabled()) {
            return false;
        }
        for (Side side : Side.values()) {
            for (ThresholdLevel level : ThresholdLevel.values()) {
                if (!(metric.getThreshold(side, level) instanceof ThresholdSetting.Inherit)) {
                    return false;
                }
            }
        }
        return true;
    }

    static void write(MetricsProfile profile, File file) throws IOException {
        Element root = new Element(ROOT_ELEMENT);
        // Unlike export, the stored name is written here. Leftovers follow the loaded metrics, so
        // unknown metrics survive a save unchanged.
        root.setAttribute("name", profile.storedName());
        for (MetricInstance metric : profile.getMetricInstances()) {
            root.addContent(metricElement(metric));
        }
        for (Element element : profile.unloadedMetricElements()) {
            root.addContent(element.clone());
        }
        // The tree is complete before writeAtomically runs, so only serialisation happens on its
        // temporary path.
        AtomicFileWrite.writeAtomically(file.toPath(), temp -> JDOMUtil.write(root, temp));
    }

    static Element metricElement(MetricInstance metric) {
        Element element = new Element(METRIC_ELEMENT);
        element.setAttribute("metricId", metric.getMetric().getId());
        element.setAttribute("enabled", String.valueOf(metric.isEnabled()));
        for (Side side : Side.values()) {
            for (ThresholdLevel level : ThresholdLevel.values()) {
                // Inherit is stored as an absent attribute.
                switch (metric.getThreshold(side, level)) {
                    // The switch has no default, so it must cover every ThresholdSetting type, and
                    // a new kind of setting fails compilation here. A custom 12.5 is written as
                    // "12.5", which Double.parseDouble reads back to the same value.
                    case ThresholdSetting.Custom c    -> element.setAttribute(attributeName(side, level), String.valueOf(c.value()));
                    case ThresholdSetting.Off _       -> element.setAttribute(attributeName(side, level), OFF);
                    case ThresholdSetting.Inherit _   -> { }
                }
            }
        }
        return element;
    }

    /// Parses *metricElement* into a running instance, or `null` if it has no metric id
    /// or *repository* does not know the metric.
    static @Nullable MetricInstance parseMetric(Element metricElement, MetricRepository repository) {
        String id = metricElement.getAttributeValue("metricId");
        Metric metric = id == null ? null : repository.getMetric(id);
        if (metric == null) return null;
        MetricInstance metricInstance = new MetricInstance(metric);
        // Only the exact string "true" enables the metric; a missing attribute or "TRUE" reads as
        // disabled.
        metricInstance.setEnabled("true".equals(metricElement.getAttributeValue("enabled")));
        for (Side side : Side.values()) {
            for (ThresholdLevel level : ThresholdLevel.values()) {
                // Every pair is set, Inherit included, so nothing from the constructor survives
                // for any side/level.
                metricInstance.setThreshold(side, level, readThreshold(metricElement, side, level));
            }
        }
        return metricInstance;
    }

    static String attributeName(Side side, ThresholdLevel level) {
        // WARNING with ABOVE gives "warnAbove". Any other level gives the "error" prefix and any
        // other side gives "Below", e.g. "errorBelow".
        return (level == ThresholdLevel.WARNING ? "warn" : "error") + (side == Side.ABOVE ? "Above" : "Below");
    }

    private static ThresholdSetting readThreshold(Element metricElement, Side side, ThresholdLevel level) {
        String value = metricElement.getAttributeValue(attributeName(side, level));
        if (value == null) return ThresholdSetting.INHERIT;
        // The marker is case-sensitive: "OFF" falls through to parsing, fails, and is logged and
        // read as Inherit.
        if (OFF.equals(value)) return ThresholdSetting.OFF;
        Double parsed = parseDouble(value);
        if (parsed == null) {
            LOG.warn("Invalid threshold '" + value + "' for " + metricElement.getAttributeValue("metricId"));
            // A bad value degrades only this side/level to Inherit instead of rejecting the whole
            // metric.
            return ThresholdSetting.INHERIT;
        }
        return new ThresholdSetting.Custom(parsed);
    }

    // Infinite or NaN values count as invalid, like unparsable ones.
    private static @Nullable Double parseDouble(@NotNull String value) {
        try {
            // parseDouble accepts "NaN" and "Infinity" and trims whitespace. So " 5 " reads as
            // 5.0, while "Infinity" is turned into null by the finiteness check.
            double parsed = Double.parseDouble(value);
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
