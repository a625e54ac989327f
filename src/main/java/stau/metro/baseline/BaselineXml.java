/*
 * Converts acceptances to and from a JDOM element named "state", with one accepted child per
 * acceptance. write emits the children in the sorted order of all() and marks the format version
 * only when there is something to write. read tolerates a missing or different version, skips and
 * logs malformed children, and lets the acceptance constructor normalize reasons. formatValue and
 * parseValue keep numbers locale-independent so that a written value reads back as the same
 * double.
 */
package stau.metro.baseline;

import com.intellij.openapi.diagnostic.Logger;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The {@linkplain Acceptances baseline} in its XML form: one {@code accepted}
 * element per problem, with the element, the metric, the value and an optional reason attribute.
 */
public final class BaselineXml {

    /**
     * Written into the version attribute and compared by read, which only warns on a mismatch.
     */
    public static final int FORMAT_VERSION = 1;

	/**
	 * Only static helpers; no instances.
	 */
	private BaselineXml() {
    }

    @NonNls
    static final String FORMAT_VERSION_ATTRIBUTE = "formatVersion";
    @NonNls static final String ACCEPTED = "accepted";
    @NonNls static final String ELEMENT = "element";
    @NonNls static final String METRIC = "metric";
    @NonNls static final String VALUE = "value";
    @NonNls static final String REASON = "reason";

    private static final Logger LOG = Logger.getInstance(BaselineXml.class);

    /** Whole values below this magnitude are written without the fractional part. */
    private static final double WHOLE_LIMIT = 1e15;

	/** @return The XML element to persist, empty when nothing has been accepted */
    public static @NotNull Element write(@NotNull Acceptances acceptances) {
        Element state = new Element("state");
        if (acceptances.isEmpty()) {
            // An empty baseline is written without a version attribute; reading it back finds no
            // version and no children and yields NONE.
            return state;
        }
        state.setAttribute(FORMAT_VERSION_ATTRIBUTE, String.valueOf(FORMAT_VERSION));
        for (Acceptance acceptance : acceptances.all()) {
            Element element = new Element(ACCEPTED);
            element.setAttribute(ELEMENT, acceptance.element());
            element.setAttribute(METRIC, acceptance.metricId());
            element.setAttribute(VALUE, formatValue(acceptance.value()));
            // A null reason is left out rather than written empty.
            if (acceptance.reason() != null) {
                element.setAttribute(REASON, acceptance.reason());
            }
            state.addContent(element);
        }
        return state;
    }

    /**
     * Reads the acceptances of an XML element. A corrupted entry is left out with an entry in
     * the log.
     *
     * @param origin Names the file (or another origin) in the log messages
     */
    public static @NotNull Acceptances read(@NotNull Element state, @NotNull String origin) {
        @NonNls String version = state.getAttributeValue(FORMAT_VERSION_ATTRIBUTE);
        // The comparison is on stripped text, so " 1 " matches; a missing attribute is accepted
        // silently, and reading continues after a mismatch.
        if (version != null && !String.valueOf(FORMAT_VERSION).equals(version.strip())) {
            LOG.warn("The baseline of " + origin + " has format version " + version
                    + "; this version of Stau Metro reads version " + FORMAT_VERSION + ", as far as it can");
        }
        List<Acceptance> accepted = new ArrayList<>();
        for (Element element : state.getChildren(ACCEPTED)) {
            String elementName = element.getAttributeValue(ELEMENT);
            String metric = element.getAttributeValue(METRIC);
            Double value = parseValue(element.getAttributeValue(VALUE));
            // The element name must be non-empty but may consist of whitespace, while the metric
            // ID must be non-blank and is stripped before use.
            if (elementName == null || elementName.isEmpty() || metric == null || metric.isBlank() || value == null) {
                LOG.warn("An acceptance of the baseline of " + origin + " is left out: element "
                        + elementName + ", metric " + metric + ", value " + element.getAttributeValue(VALUE));
                continue;
            }
            accepted.add(new Acceptance(metric.strip(), elementName, value, element.getAttributeValue(REASON)));
        }
        // Duplicate entries of one element and metric resolve to the last one in document order.
        return Acceptances.of(accepted);
    }

    /**
     * The value in a locale-independent representation: whole values below
     * {@link #WHOLE_LIMIT} as integers, all others as {@link Double#toString(double)}.
     */
    @NonNls
    static @NotNull String formatValue(double value) {
        // Whole values under 1e15 fit exactly in both double and long, so the cast loses nothing:
        // 12.0 gives "12", -0.0 gives "0", 12.5 gives "12.5", 1e15 gives "1.0E15". NaN fails the
        // equality and infinities fail the magnitude test, so they fall through to
        // Double.toString.
        if (value == Math.rint(value) && Math.abs(value) < WHOLE_LIMIT) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }

    private static Double parseValue(String text) {
        // A missing value attribute makes read log the entry and leave it out.
        if (text == null) {
            return null;
        }
        try {
            double value = Double.parseDouble(text.strip());
            // NaN is rejected so that every acceptance read has a comparable value; "Infinity"
            // parses and is kept.
            return Double.isNaN(value) ? null : value;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
