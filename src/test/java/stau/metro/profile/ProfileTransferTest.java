/*
 * Checks that an exported profile reads back as it was, and that an import refuses a file that is
 * no profile and one written in a newer format, each with its reason.
 */
package stau.metro.profile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import stau.metro.profile.ProfileTransfer.ImportException;
import stau.metro.profile.ProfileTransfer.Reason;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static stau.metro.MeasuredShop.metric;

class ProfileTransferTest {

  @TempDir
  Path directory;

  /**
   * The repository comes through a static helper so that Host.boot() runs before
   * MetricsProfileRepository.getInstance() inside the field initializer; with JUnit's default
   * lifecycle a new instance, and so this call, comes for each test method.
   */
  private final MetricsProfileRepository repository = repository();

  private static MetricsProfileRepository repository() {
    Host.boot();
    return MetricsProfileRepository.getInstance();
  }

  @Test
  void exportedProfileReadsBackWithItsSettings() throws Exception {
    // The complexity instance carries both kinds of threshold setting, a custom number above 12.5
    // at warning level and an explicit OFF at error level, so the round trip has to keep each.
    MetricInstance complexity = new MetricInstance(metric("method.cc"));
    complexity.setEnabled(true);
    complexity.setThreshold(Side.ABOVE, ThresholdLevel.WARNING, new ThresholdSetting.Custom(12.5));
    complexity.setThreshold(Side.ABOVE, ThresholdLevel.ERROR, ThresholdSetting.OFF);
    MetricInstance lines = new MetricInstance(metric("class.loc"));
    lines.setEnabled(true);
    Path file = directory.resolve("profile.xml");

    // The profile written holds only two instances; read() gets the repository so that it can
    // resolve metric ids and fill in the rest.
    ProfileTransfer.export(new MetricsProfile("Round trip", List.of(complexity, lines)), file);
    MetricsProfile read = ProfileTransfer.read(file, repository);

    assertEquals("Round trip", read.getName());
    // Each instance is compared whole against the one exported, so its enabled flag and every
    // threshold must survive the file.
    assertEquals(complexity, read.getMetricInstance("method.cc"));
    assertEquals(lines, read.getMetricInstance("class.loc"));
    // Every other known metric is completed as a disabled default.
    assertEquals(new MetricInstance(metric("class.dit")), read.getMetricInstance("class.dit"));
    // Only the two instances written as enabled come back enabled, so every completed default must
    // read as disabled.
    assertEquals(2, read.getMetricInstances().stream().filter(MetricInstance::isEnabled).count());
  }

  @Test
  void foreignAndNewerFilesAreRefused() throws Exception {
    // The file is well-formed XML but has no profile in it, which must give NOT_A_PROFILE rather
    // than UNREADABLE.
    Path foreign = Files.writeString(directory.resolve("pom.xml"), "<project><modelVersion>4.0.0</modelVersion></project>");
    assertEquals(Reason.NOT_A_PROFILE, assertThrows(ImportException.class, () -> ProfileTransfer.read(foreign, repository)).reason());

    Path newer = directory.resolve("newer.xml");
    // An empty profile is exported and its version attribute is then edited as text from 1 to 2,
    // so the check depends on the exporter writing exactly formatVersion="1"; if it does not, the
    // replace changes nothing.
    ProfileTransfer.export(new MetricsProfile("Newer", List.of()), newer);
    Files.writeString(newer, Files.readString(newer).replace("formatVersion=\"1\"", "formatVersion=\"2\""));
    ImportException refused = assertThrows(ImportException.class, () -> ProfileTransfer.read(newer, repository));
    assertEquals(Reason.NEWER_FORMAT, refused.reason());
    // The exception carries the version found in the file, here 2, beside its reason.
    assertEquals(2, refused.version());

    // Text that does not parse as XML at all gives UNREADABLE, the third reason.
    Path text = Files.writeString(directory.resolve("notes.xml"), "no XML at all");
    assertEquals(Reason.UNREADABLE, assertThrows(ImportException.class, () -> ProfileTransfer.read(text, repository)).reason());
  }
}
