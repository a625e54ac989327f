/*
 * Turns a run's hot spots into one SARIF log written through a JsonWriter. export first builds a
 * HotSpotIssues from the run, profile and locator. It then writes a single run object: the tool
 * driver with its rules, the base id that result locations are relative to, one result per issue,
 * and the run properties. Rules and results come from the same HotSpotIssues instance, so each
 * result's ruleIndex points into the rules array written before it. Every location path passes
 * through uri so that it forms a relative URI under that base id.
 */
package stau.metro.export;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import stau.metro.core.MetricLevel;
import stau.metro.hotspots.Crossing;
import stau.metro.profile.MetricsProfile;
import stau.metro.run.MetricsRun;
import stau.metro.run.PluginVersion;
import stau.metro.thresholds.Severity;

/**
 * Exports the hot spots in the Static Analysis Results Interchange Format (SARIF 2.1.0).
 *
 * <h3>Mapping</h3>
 *
 * <ul>
 *   <li>A rule of the hot spots becomes a SARIF <em>rule</em>, carrying the metric category
 *       (class, method, package) as a {@code metricLevel} property.
 *   <li>An issue becomes a <em>result</em> at its severity, pointing at the element's source.
 *   <li>A result's <em>partial fingerprint</em> is the rule id, the metric category and the
 *       element.
 * </ul>
 *
 * <p>The number of hot spots without a source location is written, as
 * {@code hotSpotsWithoutLocation}, in the run properties.</p>
 */
public class SarifExporter implements Exporter {

  @NonNls static final String SCHEMA = "https://json.schemastore.org/sarif-2.1.0.json";
  @NonNls static final String VERSION = "2.1.0";

  /** The base id under which a location's relative path is resolved. */
  @NonNls public static final String SOURCE_ROOT = "%SRCROOT%";

  /**
   * Key of the one partial fingerprint each result carries; its value joins the rule id, the
   * metric category and the element, so it changes only when one of those three changes.
   */
  @NonNls static final String FINGERPRINT = "stauMetroElement/v1";

  /** Punctuation allowed, besides letters and digits, in an exported location URI. */
  @NonNls private static final String URI_PUNCTUATION = "-._~!$&'()*+,;=:@/";

  /**
   * The run supplies the project, scope and profile names for the run properties, and is passed
   * with the profile and locator to HotSpotIssues.of.
   */
  private final MetricsRun run;
  private final MetricsProfile profile;
  private final SourceLocator locator;

  public SarifExporter(
      @NotNull MetricsRun run, @NotNull MetricsProfile profile, @NotNull SourceLocator locator) {
    this.run = run;
    this.profile = profile;
    this.locator = locator;
  }

  @Override
  public void export(PrintWriter writer) throws IOException {
    // Built once per export, so the rules list, the results and the unlocated count all describe
    // the same set of hot spots.
    HotSpotIssues issues = HotSpotIssues.of(run, profile, locator);

    JsonWriter json = new JsonWriter(writer);
    json.beginObject();
    json.name("$schema").value(SCHEMA);
    json.name("version").value(VERSION);
    json.name("runs").beginArray();
    json.beginObject();
    tool(json, issues);
    json.name("originalUriBaseIds").beginObject();
    // Declares the base id that every artifactLocation names in its uriBaseId, so a consumer
    // resolves the relative URIs against the project root.
    json.name(SOURCE_ROOT).beginObject().name("description").beginObject(true);
    json.name("text").value("The root directory of the project.");
    json.endObject().endObject();
    json.endObject();
    json.name("results").beginArray();
    for (HotSpotIssues.Issue issue : issues.issues()) {
      result(json, issues, issue);
    }
    json.endArray();
    properties(json, issues);
    json.endObject();
    json.endArray();
    json.endObject();

    // PrintWriter records write failures instead of throwing them, so the output is pushed through
    // before Exporter.checkWritten is consulted.
    writer.flush();
    Exporter.checkWritten(writer);
  }

  private static void tool(JsonWriter json, HotSpotIssues issues) {
    json.name("tool").beginObject();
    json.name("driver").beginObject();
    json.name("name").value("Stau Metro");
    json.name("version").value(PluginVersion.get());
    json.name("informationUri").value("https://plugin-home.example");
    json.name("rules").beginArray();
    for (HotSpotIssues.Rule rule : issues.rules()) {
      json.beginObject();
      json.name("id").value(rule.id());
      json.name("shortDescription").beginObject(true).name("text");
      json.value(rule.name() + " (" + rule.abbreviation() + ")").endObject();
      json.name("fullDescription").beginObject(true).name("text").value(rule.description());
      json.endObject();
      // Every rule defaults to warning; a result at error severity overrides this through its own
      // level.
      json.name("defaultConfiguration").beginObject(true).name("level");
      json.value("warning").endObject();
      json.name("properties").beginObject(true).name("metricLevel");
      json.value(rule.metric().getLevel().exportName()).name("tags").beginArray();
      json.value("maintainability").value("metrics").endArray().endObject();
      json.endObject();
    }
    json.endArray();
    json.endObject();
    json.endObject();
  }

  private static void result(JsonWriter json, HotSpotIssues issues, HotSpotIssues.Issue issue) {
    HotSpotIssues.Rule rule = issues.ruleOf(issue);
    Crossing crossing = issue.crossing();
    SourceLocation location = issue.location();
    json.beginObject();
    json.name("ruleId").value(rule.id());
    // The index is looked up in the same HotSpotIssues whose rules were written by tool, so it
    // matches the rule's position in the driver's rules array.
    json.name("ruleIndex").value(issues.ruleIndexOf(issue));
    json.name("level").value(level(issue.severity()));
    json.name("message").beginObject(true).name("text");
    json.value(HotSpotIssues.message(issue, rule)).endObject();

    json.name("locations").beginArray();
    json.beginObject();
    json.name("physicalLocation").beginObject();
    // The path is percent-encoded by uri, e.g. src/My File.java becomes src/My%20File.java.
    json.name("artifactLocation").beginObject(true).name("uri").value(uri(location.path()));
    json.name("uriBaseId").value(SOURCE_ROOT).endObject();
    json.name("region").beginObject(true).name("startLine").value(location.startLine());
    json.name("endLine").value(location.endLine()).endObject();
    json.endObject();
    json.name("logicalLocations").beginArray();
    json.beginObject(true).name("fullyQualifiedName").value(issue.element());
    // METHOD elements are reported as functions; every other level, class or package, as a type.
    json.name("kind").value(issue.level() == MetricLevel.METHOD ? "function" : "type");
    json.endObject();
    json.endArray();
    json.endObject();
    json.endArray();

    json.name("partialFingerprints").beginObject(true).name(FINGERPRINT);
    // Joined with "|", so two issues get different fingerprints whenever their rule id, category
    // export name or element differ.
    json.value(rule.id() + "|" + issue.level().exportName() + "|" + issue.element()).endObject();

    json.name("properties").beginObject(true);
    // A finite value is formatted by ExportNumbers.value for its metric; NaN and both infinities
    // take the other branch.
    if (Double.isFinite(crossing.value())) {
      json.name("value").number(ExportNumbers.value(crossing.metric(), crossing.value()));
    } else {
      // JSON has no number for an infinite or undefined value; it is written as text instead.
      json.name("value").nullValue();
      // Double.toString gives NaN, Infinity or -Infinity here.
      json.name("nonFinite").value(Double.toString(crossing.value()));
    }
    // The limit is always written as a plain decimal, whatever the metric, and the side as the
    // lower-cased constant name, Locale.ROOT keeping it independent of the default locale.
    json.name("threshold").number(ExportNumbers.decimal(crossing.limit().value()));
    json.name("side").value(crossing.limit().side().name().toLowerCase(Locale.ROOT));
    json.name("metricLevel").value(issue.level().exportName());
    json.endObject();
    json.endObject();
  }

  private void properties(JsonWriter json, HotSpotIssues issues) {
    json.name("properties").beginObject();
    json.name("project").value(run.getProjectName());
    json.name("scope").value(run.getScopeName());
    // The run's own profile name wins; the profile's name is used only when the run has none.
    json.name("profile").value(run.getProfileName() != null ? run.getProfileName() : profile.getName());
    json.name("hotSpotsWithoutLocation").value(issues.unlocated());
    json.endObject();
  }

  @NonNls
  private static String level(Severity severity) {
    // Only ERROR maps to error; every other severity becomes warning, the same as the rules'
    // default level.
    return severity == Severity.ERROR ? "error" : "warning";
  }

  /**
   * The {@code path} rendered as a relative URI: every byte of its UTF-8 form other than a letter,
   * a digit or {@link #URI_PUNCTUATION} is percent-encoded in upper-case hex. A first segment
   * containing a colon is prefixed by {@code ./}, so that it is not read as a scheme.
   */
  @NonNls
  @NotNull
  static String uri(@NotNull String path) {
    StringBuilder uri = new StringBuilder(path.length() + 8);
    // The first segment ends at the first slash, or is the whole path when there is none; a colon
    // there would let a URI parser take the text before it as a scheme, so c:x/y.java is written
    // as ./c:x/y.java.
    int slash = path.indexOf('/');
    if (path.substring(0, slash < 0 ? path.length() : slash).indexOf(':') >= 0) {
      uri.append("./");
    }
    for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
      // Java bytes are signed, so the mask maps non-ASCII bytes to 128..255; these then fail every
      // test below and are written as exactly two hex digits, e.g. é, UTF-8 bytes C3 A9, becomes
      // %C3%A9, whereas an unmasked negative byte would format as FFFFFFC3.
      int c = b & 0xFF;
      if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
          || URI_PUNCTUATION.indexOf(c) >= 0) {
        uri.append((char)c);
      } else {
        uri.append('%').append(String.format(Locale.ROOT, "%02X", c));
      }
    }
    return uri.toString();
  }
}
