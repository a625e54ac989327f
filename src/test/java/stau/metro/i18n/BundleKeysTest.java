/*
 * Checks the English message bundles against the code: every key the sources pass literally to
 * MetroBundle, MetricHelpBundle or MetricNamesBundle (message, messagePointer; a literal or a choice
 * between two literals) exists, and its text uses no argument beyond those the call passes.
 */
package stau.metro.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The sources are scanned as plain text with regular expressions and a bracket-counting scanner,
 * not parsed as Java.
 */
class BundleKeysTest {

  /**
   * Group 1 names the bundle, and the match ends just after the opening parenthesis, where
   * arguments() starts scanning.
   */
  private static final Pattern CALL = Pattern.compile("\\b(MetroBundle|MetricHelpBundle|MetricNamesBundle)\\.(?:message|messagePointer)\\(");
  /** A first argument that is a literal, or a condition choosing between two literals. */
  private static final Pattern KEYS = Pattern.compile("(?s)(?:[^\"]*\\?\\s*)?\"([^\"]+)\"(?:\\s*:\\s*\"([^\"]+)\")?");
  /**
   * Captures the index that follows a brace, so "{2,number}" yields 2.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)");

  @Test
  void everyLiteralKeyExistsAndGetsItsArguments() throws IOException {
    Map<String, Properties> bundles = new HashMap<>();
    for (String bundle : List.of("MetroBundle", "MetricHelpBundle", "MetricNamesBundle")) bundles.put(bundle, load(bundle));
    List<String> faults = new ArrayList<>();
    int checked = 0;
    try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
      // Files are sorted so that faults are listed in a stable order.
      for (Path file : files.filter(path -> path.toString().endsWith(".java")).sorted().toList()) {
        String source = Files.readString(file);
        Matcher call = CALL.matcher(source);
        while (call.find()) {
          List<String> arguments = arguments(source, call.end());
          Matcher keys = KEYS.matcher(arguments.getFirst());
          // The whole first argument must match; a key held in a constant or built by a call is
          // skipped and not counted.
          if (!keys.matches()) continue;
          Properties bundle = bundles.get(call.group(1));
          // For a first argument such as flag ? "a.on" : "a.off", both keys are checked against
          // the same argument count.
          for (String key : keys.group(2) == null ? List.of(keys.group(1)) : List.of(keys.group(1), keys.group(2))) {
            checked++;
            // The number of arguments passed is the argument count minus the key.
            String fault = check(bundle.getProperty(key), arguments.size() - 1);
            if (fault != null) faults.add(file.getFileName() + " " + call.group(1) + " " + key + ": " + fault);
          }
        }
      }
    }
    // The lower bound makes sure the scan really found calls, so an empty list of faults cannot
    // pass vacuously.
    assertTrue(checked > 400, "literal keys found: " + checked);
    assertEquals(List.of(), faults);
  }

  /**
   * Returns a fault text or null; used is the highest index plus one, so "{0} of {2}" needs 3
   * arguments, and passing more arguments than that is allowed.
   */
  private static String check(String text, int passed) {
    if (text == null) return "missing";
    int used = 0;
    for (Matcher placeholder = PLACEHOLDER.matcher(text); placeholder.find(); ) {
      used = Math.max(used, Integer.parseInt(placeholder.group(1)) + 1);
    }
    if (used > passed) return "uses " + used + " arguments, gets " + passed;
    try {
      // The text is parsed as a MessageFormat pattern only when arguments are passed.
      if (passed > 0) new MessageFormat(text);
    } catch (IllegalArgumentException e) {
      return "no message pattern";
    }
    return null;
  }

  /** The source texts of the top-level arguments of the call whose argument list starts at the index. */
  private static List<String> arguments(String source, int start) {
    List<String> arguments = new ArrayList<>();
    int depth = 0;
    int from = start;
    for (int i = start; ; i++) {
      char c = source.charAt(i);
      if (c == '"' || c == '\'') {
        for (i++; source.charAt(i) != c; i++) {
          if (source.charAt(i) == '\\') i++;
        }
      } else if (c == '(' || c == '[' || c == '{') {
        depth++;
      } else if ((c == ')' || c == ']' || c == '}') && depth > 0) {
        depth--;
      } else if (depth == 0 && (c == ',' || c == ')')) {
        String argument = source.substring(from, i).strip();
        if (!argument.isEmpty()) arguments.add(argument);
        if (c == ')') return arguments;
        from = i + 1;
      }
    }
  }

  private static Properties load(String bundle) throws IOException {
    // Properties are read as UTF-8, because Properties.load(InputStream) would read ISO-8859-1.
    try (InputStream in = BundleKeysTest.class.getResourceAsStream("/messages/" + bundle + ".properties")) {
      Properties properties = new Properties();
      properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
      return properties;
    }
  }
}
