/*
 * Parses the catalog XML with JDOMUtil and walks each root concept element, checking required
 * attributes, enum names, metric ids and optional thresholds. Seen concept ids and metric ids are
 * tracked across the whole document, so both stay unique catalog-wide. The helpers turn each bad
 * value into a CatalogFormatException naming the concept or metric, and the first such error
 * aborts the load.
 */
package stau.metro.catalog;

import com.intellij.openapi.util.JDOMUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parses a metrics-catalog XML document into validated {@link MetricConcept}s. Uses no
 * IntelliJ services.
 *
 * <p>Fails fast: the first problem found throws a {@link CatalogFormatException}.
 */
public final class MetricCatalogLoader {

    private MetricCatalogLoader() {}

    public static @NotNull List<MetricConcept> load(@NotNull InputStream in)
            throws CatalogFormatException {
        Element root;
        try {
            root = JDOMUtil.load(in);
        } catch (JDOMException | IOException e) {
            // Parse failures are wrapped so callers handle one exception type for both malformed
            // XML and invalid content.
            throw new CatalogFormatException("Cannot parse metrics catalog", e);
        }
        Set<String> conceptIds = new HashSet<>();
        // Shared across all concepts, which is what lets MetricCatalog index by metric id without
        // ambiguity.
        Set<String> metricIds = new HashSet<>();
        List<MetricConcept> result = new ArrayList<>();
        // Only direct concept children of the root are read; any other elements are ignored.
        for (Element conceptElement : root.getChildren("concept")) {
            String id = required(conceptElement, "id", "concept");
            if (!conceptIds.add(id)) {
                throw new CatalogFormatException("Duplicate concept id: " + id);
            }
            // Names must match the constant exactly, so "higher_is_worse" is rejected and only
            // "HIGHER_IS_WORSE" is accepted.
            QualityAspect aspect = parseEnum(QualityAspect.class,
                required(conceptElement, "aspect", id), id);
            Direction direction = parseEnum(Direction.class,
                required(conceptElement, "direction", id), id);
            // An absent attribute, or any value other than "true" in any case, gives false.
            boolean essential = Boolean.parseBoolean(conceptElement.getAttributeValue("essential"));
            List<String> metricList = new ArrayList<>();
            Map<String, Thresholds> thresholds = new LinkedHashMap<>();
            for (Element metricElement : conceptElement.getChildren("metric")) {
                String metricId = required(metricElement, "id", id);
                if (!metricIds.add(metricId)) {
                    throw new CatalogFormatException("Metric " + metricId
                        + " appears in more than one concept");
                }
                metricList.add(metricId);
                Double warn = optionalDouble(metricElement.getAttributeValue("warn"), metricId);
                Double error = optionalDouble(metricElement.getAttributeValue("error"), metricId);
                // An entry is stored only when a threshold exists: warn="10" alone gives
                // Thresholds(10.0, null), and a metric with neither gets no entry.
                if (warn != null || error != null) {
                    thresholds.put(metricId, new Thresholds(warn, error));
                }
            }
            // A concept with no metric elements would never be reached by any lookup, so it is
            // rejected.
            if (metricList.isEmpty()) {
                throw new CatalogFormatException("Concept " + id + " has no metrics");
            }
            List<Reference> references = new ArrayList<>();
            // References are optional, but each one present needs both a title and a url.
            for (Element refElement : conceptElement.getChildren("ref")) {
                references.add(new Reference(required(refElement, "title", id),
                    required(refElement, "url", id)));
            }
            result.add(new MetricConcept(id, aspect, direction, essential,
                List.copyOf(metricList), Map.copyOf(thresholds), List.copyOf(references)));
        }
        return List.copyOf(result);
    }

    private static String required(Element element, @NonNls String attribute, String context)
            throws CatalogFormatException {
        String value = element.getAttributeValue(attribute);
        // Whitespace-only values count as missing, so id="  " fails like an absent id.
        if (value == null || value.isBlank()) {
            throw new CatalogFormatException(context + ": missing attribute '" + attribute + "'");
        }
        return value;
    }

    private static <E extends Enum<E>> E parseEnum(Class<E> type, String value, String conceptId)
            throws CatalogFormatException {
        try {
            // valueOf throws IllegalArgumentException for an unknown name, which is turned into a
            // message naming the concept.
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException e) {
            throw new CatalogFormatException(
                "Concept " + conceptId + ": unknown " + type.getSimpleName() + " '" + value + "'");
        }
    }

    private static @Nullable Double optionalDouble(@Nullable String value, String metricId)
            throws CatalogFormatException {
        // Only an absent attribute means no threshold; a present value that is not a number, even
        // an empty one, fails the whole load.
        if (value == null) {
            return null;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new CatalogFormatException(
                "Metric " + metricId + ": invalid threshold '" + value + "'");
        }
    }
}
