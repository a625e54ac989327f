/*
 * Writes a run's result as XML. The METRICS root carries the profile name, timestamp and version
 * as attributes, plus project, scope and content when known. It then holds either HOTSPOT elements
 * found by HotSpotFinder for the Summary, or one METRIC element per level and metric with its
 * VALUE children. The constructor rejects a Summary without a profile, which lets hotSpots hand
 * the profile to HotSpotFinder without a null case. Every attribute text goes through escape,
 * while numbers are written by Double.toString.
 */
package stau.metro.export;

import com.intellij.openapi.util.text.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.hotspots.Crossing;
import stau.metro.hotspots.HotSpot;
import stau.metro.hotspots.HotSpotFinder;
import stau.metro.hotspots.HotSpotReport;
import stau.metro.profile.MetricsProfile;
import stau.metro.run.MetricsResult;
import stau.metro.run.MetricsRun;
import stau.metro.run.PluginVersion;

/**
 * Creates an XML report of a run's result: the hot spots for the Summary, the metric values
 * otherwise.
 */
public class XMLExporter implements Exporter {

  private final MetricsRun run;
  private final ExportContent content;
  @Nullable private final MetricsProfile profile;

  /**
   * Exports all content, which needs no profile.
   */
  public XMLExporter(MetricsRun run) {
    this(run, ExportContent.ALL, null);
  }

  /** @param profile the profile of the run (needed for the Summary) */
  public XMLExporter(MetricsRun run, ExportContent content, @Nullable MetricsProfile profile) {
    this.run = run;
    this.content = content;
    this.profile = profile;
    // Checked at construction, so a misconfigured exporter fails before anything is written rather
    // than partway through a report.
    if (content == ExportContent.SUMMARY && profile == null) {
      throw new IllegalArgumentException("The Summary needs the profile of the run");
    }
  }

  @Override
  public void export(@NonNls PrintWriter writer) throws IOException {
    // The profile name and timestamp are required: a run missing either throws
    // NullPointerException before the XML declaration is written.
    StringBuilder root =
        new StringBuilder(
            "<METRICS profile=\""
                + escape(Objects.requireNonNull(run.getProfileName()))
                + "\" timestamp=\""
                + escape(Objects.requireNonNull(run.getTimestamp()).toString())
                + "\" version=\""
                + escape(PluginVersion.get())
                + "\"");
    appendIfKnown(root, "project", run.getProjectName());
    appendIfKnown(root, "scope", run.getScopeName());
    if (content != ExportContent.ALL) {
      // The default content is not written.
      appendIfKnown(root, "content", content.exportName());
    }

    writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    writer.println(root.append('>'));

    // Any content other than SUMMARY, ALL included, writes the metric values.
    if (content == ExportContent.SUMMARY) {
      hotSpots(writer);
    } else {
      metrics(writer);
    }

    writer.println("</METRICS>");

    writer.flush();
    Exporter.checkWritten(writer);
  }

  private void metrics(PrintWriter writer) {
    // Levels follow MetricLevel's declaration order; within a level, the metrics and measured
    // objects keep the order the result returns them in.
    for (MetricLevel level : MetricLevel.values()) {
      MetricsResult results = run.getResults(level);
      String[] measuredObjects = results.getMeasuredObjects();
      for (Metric metric : results.getMetrics()) {
        writer.println(
            "\t<METRIC id=\""
                + escape(metric.getId())
                + "\" category=\""
                + escape(level.exportName())
                + "\" name=\""
                + escape(metric.getDisplayName())
                + "\" abbreviation=\""
                + escape(metric.getAbbreviation())
                + "\">");

        for (String measured : measuredObjects) {
          Double value = results.getValueForMetric(metric, measured);
          // An object with no value for this metric gets no VALUE element, so a METRIC element may
          // be empty.
          if (value != null) {
            // Values come from Double.toString, e.g. 12.0, 1.0E7 or NaN, and so need no escaping.
            writer.println(
                "\t\t<VALUE measured=\""
                    + escape(measured)
                    + "\" value=\""
                    + Double.toString(value)
                    + "\"/>");
          }
        }

        writer.println("\t</METRIC>");
      }
    }
  }

  private void hotSpots(PrintWriter writer) {
    HotSpotReport report = HotSpotFinder.find(run, null, Objects.requireNonNull(profile));
    for (HotSpot hotSpot : report.hotSpots()) {
      writer.println(
          "\t<HOTSPOT category=\""
              + escape(hotSpot.level().exportName())
              + "\" measured=\""
              + escape(hotSpot.element())
              + "\" severity=\""
              + lower(hotSpot.severity())
              + "\">");
      // Each crossing repeats its metric's id and abbreviation with the measured value, the
      // limit's side and value and the excess, so a reader needs no other element to interpret it.
      for (Crossing crossing : hotSpot.crossings()) {
        Metric metric = crossing.metric();
        writer.println(
            "\t\t<CROSSING id=\""
                + escape(metric.getId())
                + "\" abbreviation=\""
                + escape(metric.getAbbreviation())
                + "\" value=\""
                + Double.toString(crossing.value())
                + "\" severity=\""
                + lower(crossing.severity())
                + "\" side=\""
                + lower(crossing.limit().side())
                + "\" limit=\""
                + Double.toString(crossing.limit().value())
                + "\" excess=\""
                + Double.toString(crossing.excess())
                + "\"/>");
      }
      writer.println("\t</HOTSPOT>");
    }
  }

  private static String lower(Enum<?> constant) {
    return constant.name().toLowerCase(Locale.ROOT);
  }

  private static void appendIfKnown(StringBuilder xml, @NonNls String name, String value) {
    if (value != null) {
      // An absent value leaves the attribute out entirely rather than writing it empty.
      xml.append(' ').append(name).append("=\"").append(escape(value)).append('"');
    }
  }

  /** Escapes the XML-relevant characters for XML value. */
  private static String escape(String s) {
    // Every attribute text in this class goes through here, ids and names included; only the
    // numbers bypass it.
    return StringUtil.escapeXmlEntities(s);
  }
}
