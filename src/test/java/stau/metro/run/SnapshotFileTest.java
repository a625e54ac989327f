/*
 * Checks snapshot files: the shop sample's run written and read back value for value, a
 * hand-damaged file repaired on reading with its unknown metric reported, and a newer format
 * refused.
 */
package stau.metro.run;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stau.metro.MeasuredShop.metric;
import static stau.metro.MeasuredShop.run;

class SnapshotFileTest {

  @TempDir
  Path directory;

  /**
   * The host is booted once for the class, before any snapshot is written or read.
   */
  @BeforeAll
  static void boot() {
    Host.boot();
  }

  @Test
  void writtenRunReadsBackValueForValue() throws Exception {
    MetricsRun run = run();
    Path file = directory.resolve("shop.met");

    // write takes the path as a string, while read takes a File.
    SnapshotFile.write(run, file.toString());
    SnapshotReading reading = SnapshotFile.read(file.toFile());

    // The reading's own text is the failure message, so a failed check shows what the reader
    // reported.
    assertTrue(reading.isComplete(), reading.toString());
    MetricsRun read = reading.run();
    assertNotNull(read);
    assertEquals("All metrics", read.getProfileName());
    assertEquals(run.getProjectName(), read.getProjectName());
    // Every non-null fraction, over every level, metric and measured element of the written run,
    // must read back equal; cells with no value are skipped.
    int values = 0;
    for (MetricLevel level : MetricLevel.values()) {
      MetricsResult written = run.getResults(level);
      for (Metric metric : written.getMetrics()) {
        for (String element : written.getMeasuredObjects()) {
          MetricsResult.Fraction fraction = written.getFractionForMetric(metric, element);
          if (fraction != null) {
            values++;
            assertEquals(fraction, read.getResults(level).getFractionForMetric(metric, element), metric.getId() + " " + element);
          }
        }
      }
    }
    // More than 1000 values compared keeps the loop from passing with nothing in it.
    assertTrue(values > 1000, "values: " + values);
  }

  @Test
  void damagedFileIsRepairedAndUnknownMetricsReported() throws Exception {
    // A raw '<' and '&' inside an attribute value make the file malformed.
    File file = Files.writeString(directory.resolve("damaged.met"), "<?xml version='1.0' encoding='UTF-8'?>\n"
        + "<SNAPSHOT format=\"1\" profile=\"P &amp; Q\" timestamp=\"" + new TimeStamp() + "\">\n"
        + "  <METRIC metric_id=\"class.loc\">\n"
        + "    <VALUE measured=\"shop.Box<T & U>\" numerator=\"3.0\" denominator=\"1.0\"/>\n"
        + "  </METRIC>\n"
        + "  <METRIC metric_id=\"class.unheard-of\"/>\n"
        + "</SNAPSHOT>").toFile();

    // Reading must repair the raw '<' and '&' in the measured value rather than reject the file.
    SnapshotReading reading = SnapshotFile.read(file);

    // The file counts as read but not complete, because one metric id in it is unknown.
    assertTrue(reading.isRead());
    assertFalse(reading.isComplete());
    assertEquals(List.of("class.unheard-of"), reading.unknownMetrics());
    MetricsRun read = reading.run();
    assertNotNull(read);
    // The escaped &amp; in the profile attribute decodes to a plain ampersand.
    assertEquals("P & Q", read.getProfileName());
    // The repaired element keeps its raw text as its name, and its value is numerator 3 over
    // denominator 1.
    assertEquals(3.0, read.getResults(MetricLevel.CLASS).getValueForMetric(metric("class.loc"), "shop.Box<T & U>"));
  }

  @Test
  void newerFormatIsRefused() throws Exception {
    // The root is self-closing with format 2 and holds no metrics at all.
    File file = Files.writeString(directory.resolve("newer.met"),
        "<SNAPSHOT format=\"2\" profile=\"P\" timestamp=\"" + new TimeStamp() + "\"/>").toFile();

    SnapshotReading reading = SnapshotFile.read(file);

    // No run is produced, and the reading reports the format as the text found in the file, "2".
    assertNull(reading.run());
    assertEquals(SnapshotReading.Failure.UNSUPPORTED_FORMAT, reading.failure());
    assertEquals("2", reading.format());
  }
}
