/*
 * Checks the JUnit metrics on the shop sample's CircleTest: two @Test methods, a @TestFactory
 * creating two dynamic tests and a helper that is no test; JUnit is named through the imports,
 * only DynamicTest has a source stand-in so that dynamicTest calls resolve.
 */
package stau.metro.metrics.psi;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static stau.metro.MeasuredShop.value;

class JUnitElementsTest {

  @Test
  void countsTestsAssertionsAndTestCases() {
    // area, describe, and the factory's two dynamic tests
    assertEquals(4, value("class.test-methods", "shop.CircleTest"));
    // two assertEquals and one assertTrue in the tests, one assertTrue in each dynamic test
    assertEquals(5, value("class.test-assertions", "shop.CircleTest"));
    assertEquals(0, value("class.test-methods", "shop.Circle"));
    assertEquals(4, value("package.test-methods", "shop"));
    assertEquals(1, value("package.test-cases", "shop"));
    assertEquals(1, value("package.test-classes", "shop"));
    assertEquals(3, value("package.product-classes", "shop"));
  }
}
