/*
 * Checks the Halstead counts of Geometry.total in the shop sample against a count made by hand
 * from HalsteadVisitor's rules: keywords, initialised declarations, assignments and resolved
 * calls are operators; variable references, literals and initialised names are operands.
 */
package stau.metro.metrics.complexity;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static stau.metro.MeasuredShop.value;

class HalsteadVisitorTest {

  private static final String TOTAL = "shop.util.Geometry.total(shop.Shape[])";

  @Test
  void countsOperatorsAndOperandsOfAMethod() {
    // Operators: public static double double for return = += area() (9, 8 distinct);
    // operands: sum 0 shapes sum shape sum (6, 4 distinct).
    assertEquals(15, value("method.halstead-length", TOTAL));
    assertEquals(12, value("method.halstead-vocabulary", TOTAL));
    assertEquals(6, value("method.halstead-difficulty", TOTAL), 1e-9);
    double volume = 15 * Math.log(12) / Math.log(2);
    assertEquals(volume, value("method.halstead-volume", TOTAL), 1e-9);
    assertEquals(6 * volume, value("method.halstead-effort", TOTAL), 1e-9);
    assertEquals(Math.pow(6 * volume, 2.0 / 3) / 3000, value("method.halstead-bugs", TOTAL), 1e-9);
  }
}
