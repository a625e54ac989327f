/*
 * Turns a MetricsRun into a UTF-8 XML snapshot and back. Writing builds the whole document in
 * memory in document, with attribute escaping every value, and then hands the bytes either to an
 * atomic file write or to a stream. Reading loads the file into a JDOM tree, and retries once
 * through repair when the text is not well-formed. It then checks the root, format and time stamp
 * before filling a new run, and reports unknown metrics, metrics without identifiers and dropped
 * values in a SnapshotReading. readHeader streams only the root element's attributes with StAX and
 * shares origin and isSupported with the full read.
 */
package stau.metro.run;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.JDOMUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.profile.AtomicFileWrite;
import stau.metro.profile.MetricRepository;
import stau.metro.profile.MetricsProfileRepository;

/**
 * Writes and reads snapshot files, and also takes just the header of one.
 *
 * <p>The file is a small XML document, one <code>VALUE</code> per measured object and metric. A
 * malformed snapshot is repaired when possible, so that it can still be read.
 */
public final class SnapshotFile {

  /** The version of the file format this class reads and writes. */
  public static final int FORMAT = 1;

  private static final Logger LOG = Logger.getInstance(SnapshotFile.class);

  /**
   * Matches one well-formed reference starting at an '&': a decimal or hexadecimal character
   * reference or a named one. repair uses it so that an '&' that already begins such a reference,
   * such as '&amp;' or '&#10;', is left alone.
   */
  private static final Pattern ENTITY =
      Pattern.compile("&(#[0-9]+|#x[0-9a-fA-F]+|[A-Za-z][A-Za-z0-9]*);");

  private SnapshotFile() {
  }

  /** Writes the run atomically to the given file. */
  public static void write(@NotNull MetricsRun run, @NotNull String fileName) throws IOException {
    // The document is fully built before the atomic write begins, so the write lambda only copies
    // bytes, and a failure while building never reaches the target file.
    byte[] document = document(run);
    AtomicFileWrite.writeAtomically(
        Path.of(fileName).toAbsolutePath(), path -> Files.write(path, document));
  }

  /**
   * Writes the same bytes as the file variant; the stream is flushed but not closed, so the caller
   * keeps ownership of it.
   */
  static void write(@NotNull MetricsRun run, @NotNull OutputStream out) throws IOException {
    out.write(document(run));
    out.flush();
  }

  /**
   * Builds the snapshot by appending text rather than through a DOM. The root carries the run's
   * origin as attributes, with the optional ones written only when non-null. The failed and
   * partial metric lists follow, then one METRIC element per metric for each level, in MetricLevel
   * order.
   */
  private static byte[] document(MetricsRun run) {
    StringBuilder xml = new StringBuilder();
    xml.append("<?xml version='1.0' encoding='UTF-8'?>\n");
    xml.append("<SNAPSHOT");
    attribute(xml, "format", String.valueOf(FORMAT));
    // A null profile is written as an empty string, and origin also turns a missing one into an
    // empty name, so both read back alike.
    attribute(xml, "profile", run.getProfileName() == null ? "" : run.getProfileName());
    String profileKey = run.getProfileKey();
    if (profileKey != null) {
      attribute(xml, "profile_key", profileKey);
    }
    // TimeStamp.toString uses the file pattern, which TimeStamp's parser tries first when reading.
    attribute(xml, "timestamp", run.getTimestamp().toString());
    // Which version of the plugin created the snapshot.
    attribute(xml, "version", PluginVersion.get());
    String projectName = run.getProjectName();
    if (projectName != null) {
      attribute(xml, "project", projectName);
    }
    String scopeName = run.getScopeName();
    if (scopeName != null) {
      attribute(xml, "scope", scopeName);
    }
    String scopeKey = run.getScopeKey();
    if (scopeKey != null) {
      attribute(xml, "scope_key", scopeKey);
    }
    xml.append(">\n");

    // What could not be measured, wholly or partly.
    metricIds(xml, "FAILED_METRIC", run.getFailedMetrics());
    metricIds(xml, "PARTIAL_METRIC", run.getPartialMetrics());

    for (MetricLevel level : MetricLevel.values()) {
      MetricsResult results = run.getResults(level);
      // Every metric of the level is tried against every measured object; a pair without a
      // fraction writes no VALUE, so a METRIC element can be empty.
      String[] measuredObjects = results.getMeasuredObjects();
      for (Metric metric : results.getMetrics()) {
        xml.append("  <METRIC");
        attribute(xml, "metric_id", metric.getId());
        xml.append(">\n");
        for (String measured : measuredObjects) {
          // The raw fraction, not the displayed value.
          MetricsResult.Fraction fraction = results.getFractionForMetric(metric, measured);
          if (fraction != null) {
            xml.append("    <VALUE");
            attribute(xml, "measured", measured);
            attribute(xml, "numerator", String.valueOf(fraction.numerator()));
            attribute(xml, "denominator", String.valueOf(fraction.denominator()));
            xml.append("/>\n");
          }
        }
        xml.append("  </METRIC>\n");
      }
    }
    xml.append("</SNAPSHOT>");

    return xml.toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Writes one empty element per metric, carrying only its identifier; an empty collection writes
   * nothing.
   */
  private static void metricIds(StringBuilder xml, @NonNls String element,
      Collection<Metric> metrics) {
    metrics.stream()
        .map(Metric::getId)
        // Sorted, so that the output is stable.
        .sorted()
        .forEach(id -> {
          xml.append("  <").append(element);
          attribute(xml, "metric_id", id);
          xml.append("/>\n");
        });
  }

  /**
   * Appends name="value" with a leading space, escaping the characters that would end or break a
   * double-quoted value. Line breaks and tabs become character references, because a parser would
   * otherwise normalise them to spaces. For example a"b&c becomes a&quot;b&amp;c; apostrophes and
   * '>' are kept, as they are valid inside double quotes.
   */
  private static void attribute(StringBuilder xml, @NonNls String name, String value) {
    xml.append(' ').append(name).append("=\"");
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&' -> xml.append("&amp;");
        case '<' -> xml.append("&lt;");
        case '"' -> xml.append("&quot;");
        case '\n' -> xml.append("&#10;");
        case '\r' -> xml.append("&#13;");
        case '\t' -> xml.append("&#9;");
        default -> xml.append(c);
      }
    }
    xml.append('"');
  }

  /**
   * Reads against the shared metric repository; the package-private overload lets a repository be
   * supplied directly.
   */
  @NotNull
  public static SnapshotReading read(@NotNull File file) {
    return read(file, MetricsProfileRepository.getInstance());
  }

  static @NotNull SnapshotReading read(@NotNull File file, @NotNull MetricRepository metrics) {
    Element root = load(file);
    // load returns null when the file cannot be read or is still malformed after repair; both that
    // case and a foreign root element count as unreadable.
    if (root == null || !"SNAPSHOT".equals(root.getName())) {
      LOG.warn("Not a snapshot: " + file);
      return SnapshotReading.failed(SnapshotReading.Failure.UNREADABLE, null);
    }
    // Guards against reading a snapshot with a format this version does not support.
    String format = root.getAttributeValue("format");
    // A missing format attribute is accepted. Only a present value that isSupported rejects is
    // refused, and it is passed on so the report can name it.
    if (format != null && !isSupported(format)) {
      LOG.warn("Snapshot in the unsupported format '" + format + "': " + file);
      return SnapshotReading.failed(SnapshotReading.Failure.UNSUPPORTED_FORMAT, format);
    }
    String timestamp = root.getAttributeValue("timestamp");
    if (timestamp == null) {
      LOG.warn("Snapshot without a time stamp: " + file);
      return SnapshotReading.failed(SnapshotReading.Failure.UNREADABLE, null);
    }
    // The run is created only once a time stamp is present, and a time stamp matching neither
    // TimeStamp pattern turns the whole reading into a failure rather than a partial result.
    MetricsRun run = new MetricsRun();
    try {
      run.setTimestamp(new TimeStamp(timestamp));
    } catch (DateTimeParseException e) {
      LOG.warn("Snapshot with an invalid time stamp '" + timestamp + "': " + file);
      return SnapshotReading.failed(SnapshotReading.Failure.UNREADABLE, null);
    }
    origin(run, root::getAttributeValue);

    // The identifiers of metrics the repository does not know are collected and reported.
    Set<String> unknown = new TreeSet<>();
    // A mutable set, because metrics whose values are dropped are added to it below, after the
    // ones the file lists.
    Set<Metric> partial = new HashSet<>(knownMetrics(root, "PARTIAL_METRIC", metrics, unknown));
    // Unknown identifiers from both lists go into the same sorted set as those of unknown METRIC
    // elements.
    run.setFailedMetrics(knownMetrics(root, "FAILED_METRIC", metrics, unknown));

    Map<String, Integer> discarded = new TreeMap<>();
    int unidentified = 0;
    // When several METRIC elements share an identifier, merge sums their dropped counts, e.g. 2
    // and 1 give 3.
    for (Element metricElement : root.getChildren("METRIC")) {
      String metricId = metricElement.getAttributeValue("metric_id");
      if (metricId == null) {
        // A metric without an identifier cannot be told apart from any other; its values are lost.
        unidentified++;
        continue;
      }
      Metric metric = metrics.getMetric(metricId);
      if (metric == null) {
        unknown.add(metricId);
        continue;
      }
      // Values go into the results for the metric's own level.
      int dropped = readValues(metricElement, metric, run.getResults(metric.getLevel()));
      if (dropped > 0) {
        // Some values were left out: the metric counts as only partly measured.
        discarded.merge(metricId, dropped, Integer::sum);
        partial.add(metric);
      }
    }
    run.setPartialMetrics(partial);

    // Reaching this point means the run was read; SnapshotReading.read sorts the unknown
    // identifiers and copies the counts.
    return SnapshotReading.read(run, unknown, unidentified, discarded);
  }

  /** Reads the origin ('profile', 'project', 'scope' ...) from its attributes. */
  private static void origin(MetricsRun run, java.util.function.UnaryOperator<String> attributes) {
    // A missing profile becomes an empty name, while the other attributes stay null when absent;
    // this matches write, which omits only those.
    String profile = attributes.apply("profile");
    run.setProfileName(profile == null ? "" : profile);
    run.setProfileKey(attributes.apply("profile_key"));
    run.setProjectName(attributes.apply("project"));
    run.setScopeName(attributes.apply("scope"));
    run.setScopeKey(attributes.apply("scope_key"));
  }

  /**
   * Reads only the header of the snapshot: the attributes of its root element, which is found by
   * streaming, without loading the 'METRIC' and 'VALUE' elements.
   */
  public static @Nullable MetricsRun readHeader(@NotNull Path file) {
    // Returns null rather than throwing when the file cannot be opened, has no SNAPSHOT root, has
    // an unsupported format, or has a missing or unparseable time stamp. The run it returns holds
    // only the time stamp and origin, with no results or metric lists.
    XMLInputFactory factory = XMLInputFactory.newDefaultFactory();
    // Without this, a crafted snapshot could read local files through an entity.
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    try (InputStream in = Files.newInputStream(file)) {
      XMLStreamReader reader = factory.createXMLStreamReader(in);
      try {
        int event;
        // Advances event by event until the first start tag, which is the root. If the input ends
        // first, the check below sees a non-start event and returns null.
        for (event = reader.getEventType();
            event != XMLStreamConstants.START_ELEMENT && reader.hasNext();
            event = reader.next()) {
        }
        if (event != XMLStreamConstants.START_ELEMENT
            || !"SNAPSHOT".equals(reader.getLocalName())) {
          return null;
        }
        // The reader is still positioned on the root's start tag, so the lambda reads that
        // element's attributes.
        UnaryOperator<String> attributes = name -> reader.getAttributeValue(null, name);
        String format = attributes.apply("format");
        String timestamp = attributes.apply("timestamp");
        if ((format != null && !isSupported(format)) || timestamp == null) {
          return null;
        }
        MetricsRun run = new MetricsRun();
        run.setTimestamp(new TimeStamp(timestamp));
        origin(run, attributes);
        return run;
      } finally {
        // Closing the stream reader does not close the InputStream; the try-with-resources closes
        // it.
        reader.close();
      }
    } catch (IOException | XMLStreamException | DateTimeParseException e) {
      // A snapshot without a readable header yields no run.
      LOG.info("Cannot read the header of the snapshot " + file + ": " + e);
      return null;
    }
  }

  /**
   * Accepts a whole number from 1 to FORMAT after trimming: ' 1 ' passes, while '0', '2' and 'x'
   * do not.
   */
  private static boolean isSupported(String format) {
    try {
      int number = Integer.parseInt(format.trim());
      return number >= 1 && number <= FORMAT;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Resolves the identifiers of the given child elements through the repository and keeps file
   * order. Unknown identifiers go to the shared set, and an element without an identifier is
   * skipped without being counted.
   */
  private static List<Metric> knownMetrics(Element root, String element,
      MetricRepository metrics, Set<String> unknown) {
    List<Metric> known = new ArrayList<>();
    for (Element child : root.getChildren(element)) {
      String metricId = child.getAttributeValue("metric_id");
      Metric metric = metricId == null ? null : metrics.getMetric(metricId);
      if (metric != null) {
        known.add(metric);
      } else if (metricId != null) {
        unknown.add(metricId);
      }
    }
    return known;
  }

  /** Reads the {@code VALUE}s of a metric; returns how many of them could not be read. */
  private static int readValues(Element metricElement, Metric metric, MetricsResult results) {
    // A value is dropped when any of its three attributes is missing or a number does not parse as
    // a double. The other values are posted regardless, so one bad VALUE does not lose its
    // neighbours.
    int discarded = 0;
    for (Element valueElement : metricElement.getChildren("VALUE")) {
      String measured = valueElement.getAttributeValue("measured");
      String numeratorText = valueElement.getAttributeValue("numerator");
      String denominatorText = valueElement.getAttributeValue("denominator");
      if (measured == null || numeratorText == null || denominatorText == null) {
        LOG.warn("Incomplete value of " + metric.getId() + " in a snapshot: it is ignored");
        discarded++;
        continue;
      }
      try {
        results.postValue(metric, measured, Double.parseDouble(numeratorText),
            Double.parseDouble(denominatorText));
      } catch (NumberFormatException e) {
        LOG.warn("Invalid value of " + metric.getId() + " in a snapshot: it is ignored");
        discarded++;
      }
    }
    return discarded;
  }

  /**
   * Reads the whole file as UTF-8 text first, so that a failed parse can be retried on the
   * repaired string without reading the file again.
   */
  private static @Nullable Element load(File file) {
    String text;
    try {
      text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      LOG.warn("Cannot read the snapshot " + file, e);
      return null;
    }
    try {
      return JDOMUtil.load(new StringReader(text));
    } catch (JDOMException | IOException e) {
      LOG.info("The snapshot " + file + " is not well-formed: trying to repair it");
      try {
        return JDOMUtil.load(new StringReader(repair(text)));
      } catch (JDOMException | IOException e2) {
        LOG.warn("Cannot read the snapshot " + file, e2);
        return null;
      }
    }
  }

  /**
   * Escapes stray markup characters inside tags — a '&lt;' or an unescaped '&amp;' within an
   * attribute value. Comments, CDATA sections, processing instructions, text outside tags and
   * well-formed entity references are passed through untouched.
   */
  private static String repair(String text) {
    // Scans the text once, copying character by character, and tracks quoting only inside an
    // ordinary tag. For example measured="a<b & c" becomes measured="a&lt;b &amp; c", while an
    // existing &amp; stays as it is.
    StringBuilder out = new StringBuilder(text.length() + 16);
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      if (c != '<') {
        // Outside a tag, text is copied as it is.
        out.append(c);
        i++;
        continue;
      }
      String end = text.startsWith("<!--", i) ? "-->"
          : text.startsWith("<![CDATA[", i) ? "]]>"
          : text.startsWith("<?", i) ? "?>"
          : null;
      if (end != null) {
        // Nothing inside a comment, a CDATA section or a processing instruction is touched.
        int close = text.indexOf(end, i);
        // An unterminated comment, CDATA section or processing instruction is copied through to
        // the end of the text.
        int stop = close < 0 ? text.length() : close + end.length();
        out.append(text, i, stop);
        i = stop;
        continue;
      }
      // An element, its attributes and an end tag: their values are data, everything else is
      // markup.
      char quote = '\0';
      out.append(c);
      i++;
      while (i < text.length()) {
        char t = text.charAt(i);
        // Outside a value, a quote opens one and '>' closes the tag; a '>' inside a value is
        // copied as data and does not end the tag.
        if (quote == '\0') {
          out.append(t);
          i++;
          if (t == '"' || t == '\'') {
            quote = t;
          } else if (t == '>') {
            break;
          }
        } else if (t == quote) {
          out.append(t);
          i++;
          quote = '\0';
        } else if (t == '<') {
          // A '<' inside an attribute value, which a parser rejects.
          out.append("&lt;");
          i++;
        } else if (t == '&' && !ENTITY.matcher(text).region(i, text.length()).lookingAt()) {
          out.append("&amp;");
          i++;
        } else {
          out.append(t);
          i++;
        }
      }
    }
    return out.toString();
  }
}
