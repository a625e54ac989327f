/*
 * Checks the arithmetic under the charts: the squarified treemap layout, the concentration
 * shares and the ECDF quantiles and percentages.
 */
package stau.metro.ui.charts;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import stau.metro.thresholds.Severity;
import stau.metro.ui.results.ChartElement;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ChartMathTest {

  /**
   * Each value becomes an element named "e" plus the value, both severities OK; a null value stays
   * null.
   */
  private static List<ChartElement> values(Double... values) {
    return Arrays.stream(values)
        .map(v -> new ChartElement("e" + v, v, null, Severity.OK, Severity.OK))
        .toList();
  }

  @Test
  void squarifyFillsStripsLargestFirstAndSkipsNonPositiveWeights() {
    // Weights 1, 3 and 0 are laid out in a 4x2 rectangle, four numbers (x, y, width, height) per
    // weight in input order. The 3 gets 3/4 of the area, 3x2 at the origin, the 1 gets 1x2 at x =
    // 3, and the 0 gets an empty rectangle.
    var rects = Squarify.layout(new double[] {1, 3, 0}, 0, 0, 4, 2);

    assertArrayEquals(new double[] {3, 0, 1, 2, 0, 0, 3, 2, 0, 0, 0, 0}, rects, 1e-9);
  }

  @Test
  void concentrationAccumulatesSharesFromTheLargest() {
    // The null is dropped and the 0 counts as a zero but still as valued, so 4 are valued; the
    // positives 6, 3 and 1 give shares 0.6, 0.9 and 1.0 of the total 10. Reaching 0.8 takes 2
    // elements, since 0.6 falls short.
    var concentration = Concentration.of(values(1.0, 6.0, null, 0.0, 3.0));

    assertEquals(10.0, concentration.total(), 1e-9);
    assertEquals(List.of(0.6, 0.9, 1.0),
        concentration.rows().stream().map(r -> Math.round(r.cumulative() * 10) / 10.0).toList());
    assertEquals(1, concentration.zeroCount());
    assertEquals(4, concentration.valuedCount());
    assertEquals(2, concentration.elementsFor(0.8));
    assertEquals(3, concentration.elementsFor(1.0));
  }

  @Test
  void ecdfQuantilesAndPercentagesCountTies() {
    // The null is dropped, leaving 1, 3, 3, 10. The median is 3, three of four are at most 3
    // (75%), and one is below 3 (25%).
    var ecdf = Ecdf.of(values(10.0, 3.0, null, 1.0, 3.0));

    assertEquals(4, ecdf.count());
    assertEquals(3.0, ecdf.quantile(0.5));
    assertEquals(1.0, ecdf.quantile(0.0));
    assertEquals(75.0, ecdf.percentAtMost(3.0));
    assertEquals(25.0, ecdf.percentBelow(3.0));
  }
}
