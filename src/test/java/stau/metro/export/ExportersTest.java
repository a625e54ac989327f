/*
 * Checks what each export format writes for a small run on the shop sample: the cyclomatic
 * complexity of the methods, judged by a profile that warns above 5, and the lines of the classes.
 * Pricing.price, declared on line 4 of Pricing.java with a complexity of 7, is the one hot spot.
 */
package stau.metro.export;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stau.metro.MeasuredShop;
import stau.metro.SampleProjects;
import stau.metro.profile.MetricInstance;
import stau.metro.profile.MetricsProfile;
import stau.metro.profile.Side;
import stau.metro.profile.ThresholdLevel;
import stau.metro.profile.ThresholdSetting;
import stau.metro.run.MetricsRun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stau.metro.MeasuredShop.metric;

/**
 * All tests export the same run, which is measured once in measure; each test only writes that run
 * in one format and checks fragments of the output.
 */
class ExportersTest {

  private static MetricsRun run;
  private static MetricsProfile profile;
  private static SourceLocator locator;

  @BeforeAll
  static void measure() {
    Project project = MeasuredShop.project();
    // Only two metrics are enabled: method.cc, with a custom warning above 5, and class.loc, with
    // no threshold set here, so only method values can be flagged.
    MetricInstance complexity = new MetricInstance(metric("method.cc"));
    complexity.setEnabled(true);
    complexity.setThreshold(Side.ABOVE, ThresholdLevel.WARNING, new ThresholdSetting.Custom(5));
    MetricInstance lines = new MetricInstance(metric("class.loc"));
    lines.setEnabled(true);
    profile = new MetricsProfile("Export", List.of(complexity, lines));
    AnalysisScope scope = new AnalysisScope(project);
    run = SampleProjects.measure(project, scope, profile);
    run.setOrigin(profile, scope);
    // The locator is rooted at the project's base directory, so file paths in the SARIF and Sonar
    // output come out relative to it, for example src/main/java/shop/Pricing.java.
    locator = new PsiSourceLocator(run, LocalFileSystem.getInstance().findFileByPath(project.getBasePath()));
  }

  /**
   * Writes into an in-memory stream and decodes it as UTF-8; every content section is exported,
   * and the CSV options matter to the CSV test, while the other tests pass the defaults.
   */
  private static String export(ExportFormat format, CsvOptions options) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Exporter.export(format.exporter(run, profile, ExportContent.ALL, options, locator), out);
    return out.toString(StandardCharsets.UTF_8);
  }

  @Test
  void csvHasATablePerLevelWithTheChosenHeaderSeparatorAndMark() throws IOException {
    String csv = export(ExportFormat.CSV, CsvOptions.DEFAULT);
    // The default CSV uses commas, display names in the header and CRLF line ends, and it starts
    // directly with the header, without a byte order mark.
    assertTrue(csv.startsWith("Method,Cyclomatic Complexity\r\n"), csv);
    // A name holding the separator is quoted.
    assertTrue(csv.contains("\r\n\"shop.Pricing.price(int, boolean, java.lang.String)\",7\r\n"), csv);
    // A blank line, that is two CRLFs in a row, separates the method table from the class table.
    assertTrue(csv.contains("\r\n\r\nClass,Lines of Code\r\n"), csv);
    assertTrue(csv.contains("\r\nshop.Shape,12\r\n"), csv);

    // With the semicolon separator and both flags set, the output starts with U+FEFF and the
    // header uses the metric id; the method name holds commas but no semicolon, so it is no longer
    // quoted.
    String ids = export(ExportFormat.CSV, new CsvOptions(CsvSeparator.SEMICOLON, true, true));
    assertTrue(ids.startsWith("\uFEFFMethod;method.cc\r\n"), ids);
    assertTrue(ids.contains("\r\nshop.Pricing.price(int, boolean, java.lang.String);7\r\n"), ids);
  }

  @Test
  void xmlHoldsEveryValueUnderItsMetric() throws IOException {
    String xml = export(ExportFormat.XML, CsvOptions.DEFAULT);
    assertTrue(xml.contains("profile=\"Export\""), xml);
    int metric = xml.indexOf("<METRIC id=\"method.cc\"");
    int value = xml.indexOf("<VALUE measured=\"shop.Pricing.price(int, boolean, java.lang.String)\" value=\"7.0\"/>");
    // The value must lie after the start of method.cc's element and before class.loc's, which
    // proves it is nested under the complexity metric; XML writes the value as a double, 7.0.
    assertTrue(metric >= 0 && value > metric && value < xml.indexOf("<METRIC id=\"class.loc\""), xml);
  }

  @Test
  void htmlMarksTheWarningAndListsTheHotSpot() throws IOException {
    String html = export(ExportFormat.HTML, CsvOptions.DEFAULT);
    assertTrue(html.contains("<dt>Profile</dt><dd>Export</dd>"), html);
    // The warning shows up both as a cell class and in a title that gives the value and the limit,
    // with > escaped as &gt;.
    assertTrue(html.contains("<th scope=\"row\">shop.Pricing.price(int, boolean, java.lang.String)</th>"
        + "<td class=\"num warning\" title=\"CC = 7, warning &gt; 5\">"), html);
    // 7 is 40 % above the limit of 5.
    assertTrue(html.contains("<td class=\"num\">+40%</td>"), html);
    // The Lines of Code cell has no severity class, because class.loc has no threshold in this
    // profile.
    assertTrue(html.contains("<th scope=\"row\">shop.Shape</th><td class=\"num\">12</td>"), html);
    assertTrue(html.endsWith("</main>\n</body>\n</html>\n"), html);
  }

  @Test
  void jsonGivesValuesSeveritiesAndHotSpots() throws IOException {
    String json = export(ExportFormat.JSON, CsvOptions.DEFAULT);
    // JSON writes the integral value without a fraction, unlike XML's 7.0, and the indentation is
    // matched exactly.
    assertTrue(json.contains("\"name\": \"shop.Pricing.price(int, boolean, java.lang.String)\",\n"
        + "          \"values\": {\n            \"method.cc\": {\"value\": 7, \"severity\": \"warning\"}"), json);
    assertTrue(json.contains("{\"level\": \"warning\", \"side\": \"above\", \"value\": 5, \"source\": \"profile\"}"), json);
    // The excess is (7 - 5) / 5 = 0.4, the same figure HTML shows as +40%.
    assertTrue(json.contains("{\"metric\": \"method.cc\", \"value\": 7, \"severity\": \"warning\", \"side\": \"above\","
        + " \"limit\": 5, \"excess\": 0.4}"), json);
  }

  @Test
  void issueFormatsPointAtTheMethodInItsFile() throws IOException {
    String sarif = export(ExportFormat.SARIF, CsvOptions.DEFAULT);
    assertTrue(sarif.contains("\"ruleId\": \"method.cc\""), sarif);
    assertTrue(sarif.contains("\"level\": \"warning\""), sarif);
    // The region spans the method's lines, 4 to 25, as the locator finds them, and the path is
    // relative to the %SRCROOT% base.
    assertTrue(sarif.contains("\"artifactLocation\": {\"uri\": \"src/main/java/shop/Pricing.java\", \"uriBaseId\": \"%SRCROOT%\"},\n"
        + "                \"region\": {\"startLine\": 4, \"endLine\": 25}"), sarif);

    String sonar = export(ExportFormat.SONAR, CsvOptions.DEFAULT);
    assertTrue(sonar.contains("\"ruleId\": \"method.cc\""), sonar);
    assertTrue(sonar.contains("\"filePath\": \"src/main/java/shop/Pricing.java\",\n"
        + "        \"textRange\": {\"startLine\": 4, \"endLine\": 25}"), sonar);
    // Splitting on the key and subtracting one counts its occurrences: exactly one issue, because
    // only Pricing.price crosses its threshold.
    assertEquals(1, sonar.split("\"primaryLocation\"").length - 1, sonar);
  }
}
