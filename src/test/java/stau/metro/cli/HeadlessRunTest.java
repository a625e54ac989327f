/*
 * Runs the headless command as MetricsCommand does, through HeadlessRun with the arguments after
 * the command name, on a copy of the two-module sample "cli": app.Order.place has 11 parameters
 * (beyond the error threshold of the Quick Health Check), lib.Price.total in module lib has 8
 * (beyond the warning threshold only).
 */
package stau.metro.cli;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import standin.Host;
import stau.metro.SampleProjects;
import stau.metro.core.PrebuiltMetricProfile;
import stau.metro.i18n.MetroBundle;
import stau.metro.run.PluginVersion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

class HeadlessRunTest {

  /** What a run printed and returned. */
  record Console(ExitCode code, String out, String err) {
  }

  /** Runs the command with the arguments after its name, capturing both streams. */
  static Console run(String... args) {
    Host.boot();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    ExitCode code = new HeadlessRun(new PrintStream(out, true, StandardCharsets.UTF_8),
        new PrintStream(err, true, StandardCharsets.UTF_8)).run(List.of(args));
    return new Console(code, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
  }

  private final Path project = SampleProjects.copy("cli");
  private final String dir = project.toString();

  @Test
  void defaultProfileReportsTheErrorAndFails() {
    Console console = run(dir);

    assertEquals(ExitCode.THRESHOLD_EXCEEDED, console.code(), console.err());
    List<String> lines = console.out().lines().toList();
    assertEquals(MetroBundle.message("cli.report.title", PluginVersion.get()), lines.getFirst());
    assertEquals(MetroBundle.message("cli.report.project", project.getFileName()), lines.get(1));
    assertEquals(MetroBundle.message("cli.report.failures.errors", 1), lines.get(lines.size() - 3));
    assertTrue(lines.get(lines.size() - 2).matches("  app\\.Order\\.place\\(int(, int){10}\\) .*= 11, .*"), lines.get(lines.size() - 2));
    assertEquals(MetroBundle.message("cli.result.thresholds", 1), lines.getLast());
  }

  static Stream<Arguments> scopes() {
    return Stream.of(
        arguments("module:lib", (Function<Path, String>) _ -> "Module 'lib'", ExitCode.OK),
        arguments("directory:src", (Function<Path, String>) p -> "Directory '" + p.resolve("src") + "'", ExitCode.THRESHOLD_EXCEEDED));
  }

  @ParameterizedTest
  @MethodSource("scopes")
  void scopeLimitsTheMeasuredCode(String scope, Function<Path, String> scopeName, ExitCode expected) {
    Console console = run(dir, "--scope", scope);

    assertEquals(expected, console.code(), console.err());
    assertTrue(console.out().contains(MetroBundle.message("cli.report.scope", scopeName.apply(project))), console.out());
  }

  @Test
  void failOnWarningsFailsOnTheWarning() {
    Console console = run(dir, "--scope", "module:lib", "--fail-on-warnings");

    assertEquals(ExitCode.THRESHOLD_EXCEEDED, console.code(), console.err());
    assertTrue(console.out().contains(MetroBundle.message("cli.report.failures.warnings", 1) + "\n  lib.Price.total("), console.out());
  }

  @Test
  void profileFromAnXmlFileSetsTheThresholds() {
    Console console = run(dir, "--scope", "module:lib", "--profile", project.resolve("strict-profile.xml").toString());

    assertEquals(ExitCode.THRESHOLD_EXCEEDED, console.code(), console.err());
    assertTrue(console.out().contains(MetroBundle.message("cli.report.profile", "Strict")), console.out());
    assertTrue(console.out().contains(MetroBundle.message("cli.report.failures.errors", 1) + "\n  lib.Price.total("), console.out());
  }

  @Test
  void spanishNameOfAPrebuiltProfileIsAccepted() throws IOException {
    Properties spanish = new Properties();
    try (Reader reader = new InputStreamReader(Objects.requireNonNull(
        getClass().getResourceAsStream("/messages/MetricHelpBundle_es.properties")), StandardCharsets.UTF_8)) {
      spanish.load(reader);
    }
    Console console = run(dir, "--profile", spanish.getProperty("profile.complexity.name"));

    assertNotEquals(ExitCode.ERROR, console.code(), console.err());
    assertTrue(console.out().contains(MetroBundle.message("cli.report.profile", PrebuiltMetricProfile.nameFor("complexity"))),
        console.out());
  }

  @Test
  void everyOutputFormatIsWritten() throws IOException {
    List<String> names = List.of("r.csv", "r.xml", "r.html", "r.sarif", "r.sonar.json", "r.met");
    Console console = run(Stream.concat(Stream.of(dir),
        names.stream().flatMap(name -> Stream.of("--output", project.resolve("out/" + name).toString()))).toArray(String[]::new));

    assertEquals(ExitCode.THRESHOLD_EXCEEDED, console.code(), console.err());
    for (String name : names) {
      Path file = project.resolve("out/" + name);
      assertTrue(console.out().contains(MetroBundle.message("cli.report.written", file)), name);
      assertTrue(Files.readString(file).contains("app.Order.place("), name);
    }
  }

  @Test
  void baselineFailsOnlyWhenAValueGotWorse() throws IOException {
    String snapshot = project.resolve("out/base.met").toString();
    assertEquals(ExitCode.THRESHOLD_EXCEEDED, run(dir, "--output", snapshot).code());
    assertEquals(ExitCode.OK, run(dir, "--baseline", snapshot).code());

    Path price = project.resolve("lib/src/main/java/lib/Price.java");
    Files.writeString(price, Files.readString(price).replace("return a",
        "if (a > 0) { if (b > 0) { if (c > 0) { if (d > 0) { if (e > 0) { if (f > 0) { if (g > 0) { return h; } } } } } } }\n    return a"));
    Console console = run(dir, "--baseline", snapshot);

    assertEquals(ExitCode.WORSE_THAN_BASELINE, console.code(), console.err());
    assertTrue(console.out().contains(MetroBundle.message("cli.report.failures.baseline", 2) + "\n  lib.Price.total("), console.out());
    assertTrue(console.out().contains(MetroBundle.message("cli.report.baseline.ok") + "]"), console.out());
  }

  static Stream<Arguments> errors() {
    return Stream.of(
        arguments((Function<Path, String[]>) p -> new String[]{p.toString(), "--profile", "nope"},
            (Function<Path, String>) _ -> MetroBundle.message("cli.error.unknown-profile", "nope", "\u0001")),
        arguments((Function<Path, String[]>) p -> new String[]{p.resolve("missing").toString()},
            (Function<Path, String>) p -> MetroBundle.message("cli.error.not-a-directory", p.resolve("missing"))),
        arguments((Function<Path, String[]>) p -> new String[]{p.toString(), "--scope", "module:nope"},
            (Function<Path, String>) p -> MetroBundle.message("cli.error.unknown-module", "nope", "lib, " + p.getFileName())));
  }

  @ParameterizedTest
  @MethodSource("errors")
  void errorIsReportedWithExitCode3(Function<Path, String[]> args, Function<Path, String> message) {
    Console console = run(args.apply(project));

    assertEquals(ExitCode.ERROR, console.code());
    // \u0001 in the expected message stands for a part not checked (the list of profile ids).
    String pattern = "(?s).*^" + Pattern.quote(message.apply(project)).replace("\u0001", "\\E.+\\Q") + "$.*";
    assertTrue(Pattern.compile(pattern, Pattern.MULTILINE).matcher(console.err()).matches(), console.err());
    assertTrue(console.err().endsWith(MetroBundle.message("cli.result.error", 3) + System.lineSeparator()), console.err());
    assertEquals("", console.out());
  }
}
