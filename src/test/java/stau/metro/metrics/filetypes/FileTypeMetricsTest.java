/*
 * Checks the file-type metrics of the shop sample: six Java files and the module's pom.xml, each
 * file type a row of its own.
 */
package stau.metro.metrics.filetypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static stau.metro.MeasuredShop.value;

class FileTypeMetricsTest {

  @Test
  void linesAndFilesPerFileType() {
    assertEquals(6, value("filetype.files", "JAVA"));
    assertEquals(1, value("filetype.files", "XML"));
    // Non-blank lines of the Java files: 13 + 12 + 28 + 28 + 14 + 7
    assertEquals(102, value("filetype.loc", "JAVA"));
    assertEquals(3, value("filetype.loc", "XML"));
    // Six of the Java lines hold only comments.
    assertEquals(96, value("filetype.ncloc", "JAVA"));
    assertEquals(7, value("project.files", "project"));
    assertEquals(3, value("project.xml-lines", "project"));
  }
}
