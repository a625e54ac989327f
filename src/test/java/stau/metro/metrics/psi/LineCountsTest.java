/*
 * Checks the line and comment counts of the shop sample against counts made by hand: blank lines
 * never count, comments count whole, and a line counts as code when it holds code beside a comment.
 */
package stau.metro.metrics.psi;

import org.junit.jupiter.api.Test;

import stau.metro.run.MetricsResult.Fraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static stau.metro.MeasuredShop.fraction;
import static stau.metro.MeasuredShop.value;

class LineCountsTest {

  // Shape.java: the class spans lines 3-16, two of them blank. Its comments: the class javadoc (3
  // lines), a line comment, a one-line method javadoc and a comment after code on line 14.

  @Test
  void classLinesSplitIntoCommentsAndCode() {
    assertEquals(12, value("class.loc", "shop.Shape"));
    assertEquals(6, value("class.cloc", "shop.Shape"));
    assertEquals(4, value("class.jloc", "shop.Shape"));
    // Lines 3, 4, 5, 7 and 10 hold only comments.
    assertEquals(7, value("class.ncloc", "shop.Shape"));
    assertEquals(new Fraction(6, 12), fraction("class.comment-ratio", "shop.Shape"));
    assertEquals(new Fraction(5, 7), fraction("class.true-comment-ratio", "shop.Shape"));
  }

  @Test
  void methodLinesHoldTheirJavadocAndTrailingComments() {
    assertEquals(2, value("method.loc", "shop.Shape.area()"));
    assertEquals(1, value("method.jloc", "shop.Shape.area()"));
    assertEquals(1, value("method.ncloc", "shop.Shape.area()"));
    assertEquals(1, value("method.cloc", "shop.Shape.describe()"));
    assertEquals(3, value("method.ncloc", "shop.Shape.describe()"));
  }

  @Test
  void packagesAndTheProjectAddUpTheirFiles() {
    // Non-blank lines: Shape 13, Circle 12, Pricing 28 (production), CircleTest 28 (test);
    // shop.util.Geometry 14; the JUnit stand-in 7, one of them its javadoc.
    assertEquals(81, value("package.loc", "shop"));
    assertEquals(53, value("package.loc-product", "shop"));
    assertEquals(28, value("package.loc-test", "shop"));
    assertEquals(14, value("package.loc", "shop.util"));
    assertEquals(102, value("project.java-lines", "project"));
    // The ratio takes the lines of every file, the 3 of pom.xml included.
    assertEquals(new Fraction(7, 105), fraction("project.comment-ratio", "project"));
  }
}
