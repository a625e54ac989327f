/*
 * Checks the Spanish message bundles against the English ones: the same keys, and in every text the
 * same MessageFormat argument indices, so no Spanish text drops or invents an argument.
 */
package stau.metro.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.AttributedCharacterIterator;
import java.text.ChoiceFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class SpanishBundlesTest {

  /**
   * The Spanish files are the same names with the _es suffix.
   */
  private static final List<String> BUNDLES = List.of("MetroBundle", "MetricNamesBundle", "MetricHelpBundle");

  @Test
  void spanishFilesHoldExactlyTheEnglishKeys() throws IOException {
    List<String> differing = new ArrayList<>();
    for (String bundle : BUNDLES) {
      Set<String> english = load(bundle).stringPropertyNames();
      Set<String> spanish = load(bundle + "_es").stringPropertyNames();
      // Both directions are reported: keys the Spanish file lacks and keys it adds, sorted within
      // each bundle.
      english.stream().filter(key -> !spanish.contains(key)).sorted().forEach(key -> differing.add(bundle + " lacks " + key));
      spanish.stream().filter(key -> !english.contains(key)).sorted().forEach(key -> differing.add(bundle + " adds " + key));
    }
    assertEquals(List.of(), differing);
  }

  @Test
  void spanishTextsUseTheArgumentsOfTheEnglishOnes() throws IOException {
    List<String> differing = new ArrayList<>();
    for (String bundle : BUNDLES) {
      Properties english = load(bundle);
      Properties spanish = load(bundle + "_es");
      // Keys missing in Spanish are skipped here, since the first test reports them.
      for (String key : new TreeSet<>(english.stringPropertyNames())) {
        String text = spanish.getProperty(key);
        // Sets of indices are compared, or the mark when a text does not parse; two texts that
        // both fail to parse compare equal.
        if (text != null && !arguments(english.getProperty(key)).equals(arguments(text))) {
          differing.add(bundle + " " + key);
        }
      }
    }
    assertEquals(List.of(), differing);
  }

  private static Properties load(String name) throws IOException {
    try (InputStream in = SpanishBundlesTest.class.getResourceAsStream("/messages/" + name + ".properties")) {
      // A missing file fails with the bundle's name.
      assertNotNull(in, name);
      Properties properties = new Properties();
      properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
      return properties;
    }
  }

  /** The argument indices the pattern formats, or a mark when it is no MessageFormat pattern. */
  private static Object arguments(String pattern) {
    try {
      return indices(pattern);
    } catch (IllegalArgumentException e) {
      return "not a pattern";
    }
  }

  /**
   * Formats every argument with the value 1 and collects the argument indices found in the result;
   * "{0} de {2}" gives three formats but the indices {0, 2}, because index 1 never appears.
   */
  private static Set<Integer> indices(String pattern) {
    MessageFormat format = new MessageFormat(pattern, Locale.ROOT);
    Format[] formats = format.getFormatsByArgumentIndex();
    Object[] values = new Object[formats.length];
    Arrays.fill(values, 1);
    Set<Integer> indices = new TreeSet<>();
    AttributedCharacterIterator text = format.formatToCharacterIterator(values);
    for (char c = text.first(); c != AttributedCharacterIterator.DONE; c = text.next()) {
      if (text.getAttribute(MessageFormat.Field.ARGUMENT) instanceof Integer index) indices.add(index);
    }
    // A choice shows one option per value, so the arguments nested in the others are read apart.
    for (Format each : formats) {
      if (each instanceof ChoiceFormat choice) {
        for (Object option : choice.getFormats()) {
          // The indices found in nested choice options are added to the same set.
          if (option.toString().contains("{")) indices.addAll(indices(option.toString()));
        }
      }
    }
    return indices;
  }
}
