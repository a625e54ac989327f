/*
 * Checks the command line of the headless command: the option forms CommandOptions accepts, the
 * output format chosen by extension or by --format, and every usage error with its message and
 * exit code as HeadlessRun reports it.
 */
package stau.metro.cli;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import stau.metro.cli.CommandOptions.Output;
import stau.metro.cli.CommandOptions.Scope;
import stau.metro.i18n.MetroBundle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

class CommandOptionsTest {

  /**
   * The profile name CommandOptions falls back to when the line gives no --profile; the expected
   * records use it wherever a form leaves the profile out.
   */
  private static final String DEFAULT = CommandOptions.DEFAULT_PROFILE;

  /**
   * Each case pairs a command line with the record parse should build, and each shows one rule. A
   * value after '=' is kept even when it starts with a dash ("-odd"). Only the first '=' splits
   * the option, so "directory:a=b" keeps "a=b" as the directory. Extensions are matched regardless
   * of case ("a.CSV", "r.Sonar.json"), and both ".htm" and ".html" give HTML. --format, matched
   * regardless of case, overrides the extension of its single output. With -h the help flag is set
   * and the unknown --bogus raises no error.
   */
  static Stream<Arguments> forms() {
    return Stream.of(
        arguments("p", new CommandOptions("p", DEFAULT, Scope.PROJECT, List.of(), null, false, false)),
        arguments("--profile complexity --scope module:lib p --baseline b.met --fail-on-warnings",
            new CommandOptions("p", "complexity", new Scope(Scope.Kind.MODULE, "lib"), List.of(), "b.met", true, false)),
        arguments("--profile=-odd --scope=directory:a=b p",
            new CommandOptions("p", "-odd", new Scope(Scope.Kind.DIRECTORY, "a=b"), List.of(), null, false, false)),
        arguments("p --output a.CSV --output d/x.xml --output r.htm --output r.html --output r.sarif --output r.Sonar.json --output r.met",
            new CommandOptions("p", DEFAULT, Scope.PROJECT, List.of(new Output("a.CSV", OutputFormat.CSV),
                new Output("d/x.xml", OutputFormat.XML), new Output("r.htm", OutputFormat.HTML),
                new Output("r.html", OutputFormat.HTML), new Output("r.sarif", OutputFormat.SARIF),
                new Output("r.Sonar.json", OutputFormat.SONAR), new Output("r.met", OutputFormat.SNAPSHOT)),
                null, false, false)),
        arguments("p --format Snapshot --output any.json",
            new CommandOptions("p", DEFAULT, Scope.PROJECT, List.of(new Output("any.json", OutputFormat.SNAPSHOT)), null, false, false)),
        arguments("--bogus -h", new CommandOptions("", DEFAULT, Scope.PROJECT, List.of(), null, false, true)));
  }

  @ParameterizedTest
  @MethodSource("forms")
  void parsesEachForm(String line, CommandOptions expected) {
    // The line is split on single spaces, so a case must not hold doubled spaces. "--output="
    // becomes one token whose value is empty.
    assertEquals(expected, CommandOptions.parse(List.of(line.split(" "))));
  }

  /**
   * Each case holds one fault, the bundle key of its message and that message's parameters. In "p
   * --profile --scope project", --profile counts as having no value because the next token is an
   * option. --format demands exactly one output. ".json" alone is not a known extension. A module
   * scope needs a name, and "package" is not an accepted scope kind.
   */
  static Stream<Arguments> usageErrors() {
    return Stream.of(
        arguments("--scope project", "cli.error.no-project", new Object[0]),
        arguments("p q", "cli.error.extra-argument", new Object[]{"q"}),
        arguments("p --verbose", "cli.error.unknown-option", new Object[]{"--verbose"}),
        arguments("p --profile --scope project", "cli.error.missing-value", new Object[]{"--profile"}),
        arguments("p --output=", "cli.error.missing-value", new Object[]{"--output"}),
        arguments("p --fail-on-warnings=yes", "cli.error.no-value-taken", new Object[]{"--fail-on-warnings"}),
        arguments("p --profile a --profile b", "cli.error.repeated-option", new Object[]{"--profile"}),
        arguments("p --format pdf --output r.pdf", "cli.error.bad-format", new Object[]{"pdf"}),
        arguments("p --format csv --output a.csv --output b.csv", "cli.error.format-needs-one-output", new Object[0]),
        arguments("p --output r.json", "cli.error.unknown-extension", new Object[]{"r.json"}),
        arguments("p --scope module:", "cli.error.bad-scope", new Object[]{"module:"}),
        arguments("p --scope package:app", "cli.error.bad-scope", new Object[]{"package:app"}));
  }

  @ParameterizedTest
  @MethodSource("usageErrors")
  void reportsEachUsageError(String line, String key, Object[] params) {
    // Goes through HeadlessRun, not parse, so the printed message and the exit code are checked
    // together.
    HeadlessRunTest.Console console = HeadlessRunTest.run(line.split(" "));

    assertEquals(ExitCode.ERROR, console.code());
    // Standard error must hold exactly two lines: the message, then the hint to see the help,
    // which names the command "stau-metro".
    assertEquals(List.of(MetroBundle.message(key, params), MetroBundle.message("cli.error.see-help", "stau-metro")),
        console.err().lines().toList());
    // A usage error prints nothing on standard output.
    assertEquals("", console.out());
  }

  @Test
  void helpPrintsTheUsageWithTheExitCodes() {
    HeadlessRunTest.Console console = HeadlessRunTest.run("--help");

    assertEquals(ExitCode.OK, console.code());
    assertTrue(console.out().startsWith(MetroBundle.message("cli.usage.synopsis", "stau-metro")), console.out());
    // The exit-code table lists each code indented by two spaces and followed by two spaces; code
    // 2 is checked here.
    assertTrue(console.out().contains("  2  " + MetroBundle.message("cli.usage.exit.2")), console.out());
  }
}
