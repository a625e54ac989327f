/*
 * Checks cyclomatic, cognitive and NPath complexity of Pricing.price in the shop sample, a method
 * with if / && / else-if, a switch with a default, a for loop and a try with one catch, against
 * counts made by hand from each metric's rules.
 */
package stau.metro.metrics.complexity;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static stau.metro.MeasuredShop.value;

class ComplexityTest {

  private static final String PRICE = "shop.Pricing.price(int, boolean, java.lang.String)";

  @Test
  void cyclomaticCountsDecisionsAndTheClassWeightOnlyBranches() {
    // 1 + if + && + else-if + case "A" (the default group adds none) + for + catch
    assertEquals(7, value("method.cc", PRICE));
    // Branches without && and catch: price 1 + 4, sum 1
    assertEquals(5, value("class.ocmax", "shop.Pricing"));
    assertEquals(6, value("class.wmc", "shop.Pricing"));
  }

  @Test
  void cognitiveChargesNesting() {
    // if 1, && 1, else-if 1, switch 1 + nesting 1, for 1, catch 1 + nesting 1
    assertEquals(8, value("method.cognitive-complexity", PRICE));
  }

  @Test
  void npathMultipliesSequencesAndAddsBranches() {
    // if: (&& chain 2 - 1) + then 1 + else-if (0 + switch 2 + no else 1) = 5;
    // for: 0 + body (try 1 + catch 1) + 1 + 0 + 0 = 3; in sequence 5 x 3
    assertEquals(15, value("method.npath", PRICE));
  }
}
