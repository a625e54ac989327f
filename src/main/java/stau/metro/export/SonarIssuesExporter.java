/*
 * Writes a run's hot spots as a generic issue report: a rules array built from the HotSpotIssues
 * rules, then an issues array with one entry per issue. Both arrays come from one HotSpotIssues
 * built in export from the run, profile and locator. Each issue's message is produced by
 * HotSpotIssues.message together with that issue's rule.
 */
package stau.metro.export;

import java.io.IOException;
import java.io.PrintWriter;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import stau.metro.profile.MetricsProfile;
import stau.metro.run.MetricsRun;
import stau.metro.thresholds.Severity;

/**
 * Exports the hot spots in SonarQube's generic issue import format — the metric id as the rule,
 * the element's source as the location.
 *
 * <h3>Mapping</h3>
 *
 * <ul>
 *   <li>A rule of the hot spots becomes a <em>rule</em> of type {@code CODE_SMELL}, its severity
 *       {@code CRITICAL} when its worst severity is an error and {@code MAJOR} otherwise,
 *       carrying one {@code MAINTAINABILITY} impact.
 *   <li>An issue becomes an <em>issue</em>, its primary location pointing at the element's source
 *       file and its text range at the element's lines. Its message is the one of
 *       {@link HotSpotIssues}.
 * </ul>
 */
public class SonarIssuesExporter implements Exporter {

  /**
   * Written as the engineId of every rule.
   */
  @NonNls public static final String ENGINE_ID = "stau-metro";

  private final MetricsRun run;
  private final MetricsProfile profile;
  private final SourceLocator locator;

  public SonarIssuesExporter(
      @NotNull MetricsRun run, @NotNull MetricsProfile profile, @NotNull SourceLocator locator) {
    this.run = run;
    this.profile = profile;
    this.locator = locator;
  }

  @Override
  public void export(PrintWriter writer) throws IOException {
    HotSpotIssues issues = HotSpotIssues.of(run, profile, locator);

    JsonWriter json = new JsonWriter(writer);
    json.beginObject();
    json.name("rules").beginArray();
    for (HotSpotIssues.Rule rule : issues.rules()) {
      // Only the rule's worst severity decides: ERROR gives CRITICAL with a HIGH impact, anything
      // else gives MAJOR with a MEDIUM impact.
      boolean error = rule.worst() == Severity.ERROR;
      json.beginObject();
      json.name("id").value(rule.id());
      json.name("name").value(rule.name() + " (" + rule.abbreviation() + ")");
      json.name("description").value(rule.description());
      json.name("engineId").value(ENGINE_ID);
      json.name("type").value("CODE_SMELL");
      json.name("severity").value(error ? "CRITICAL" : "MAJOR");

      json.name("impacts").beginArray();
      json.beginObject(true).name("softwareQuality").value("MAINTAINABILITY");
      json.name("severity").value(error ? "HIGH" : "MEDIUM").endObject();
      json.endArray();
      json.endObject();
    }
    json.endArray();

    json.name("issues").beginArray();
    for (HotSpotIssues.Issue issue : issues.issues()) {
      SourceLocation location = issue.location();
      json.beginObject();
      // The issue names its rule by the metric's id, not by rule.id().
      json.name("ruleId").value(issue.metric().getId());
      json.name("primaryLocation").beginObject();
      json.name("message").value(HotSpotIssues.message(issue, issues.ruleOf(issue)));
      // The path is written as it stands, relative to the project root and not percent-encoded,
      // unlike the URI in the SARIF export.
      json.name("filePath").value(location.path());
      json.name("textRange").beginObject(true).name("startLine").value(location.startLine());
      json.name("endLine").value(location.endLine()).endObject();
      json.endObject();
      json.endObject();
    }
    json.endArray();
    json.endObject();

    // PrintWriter records write failures instead of throwing them, so the output is flushed before
    // Exporter.checkWritten is consulted.
    writer.flush();
    Exporter.checkWritten(writer);
  }
}
