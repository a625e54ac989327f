/*
 * Checks coupling and package dependencies in the shop sample: shop.Circle uses shop.util.Geometry
 * and shop.util.Geometry uses shop.Shape, so the packages shop and shop.util form a cycle while the
 * classes do not; the test class CircleTest couples only when tests are counted.
 */
package stau.metro.metrics.dependency;

import org.junit.jupiter.api.Test;

import stau.metro.run.MetricsResult.Fraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static stau.metro.MeasuredShop.fraction;
import static stau.metro.MeasuredShop.value;

class DependencyMapTest {

  @Test
  void classesCoupleWithWhatTheyUseAndWhatUsesThem() {
    assertEquals(2, value("class.cbo", "shop.Circle"));
    assertEquals(2, value("class.cbo", "shop.Shape"));
    assertEquals(3, value("class.cbo-with-tests", "shop.Shape"));
    assertEquals(0, value("class.cbo", "shop.Pricing"));
    assertEquals(2, value("class.transitive-dependencies", "shop.Circle"));
    assertEquals(0, value("class.cyclic-dependencies", "shop.Circle"));
  }

  @Test
  void packagesInACycleDependOnEachOther() {
    assertEquals(1, value("package.ca", "shop"));
    assertEquals(1, value("package.ce", "shop"));
    assertEquals(new Fraction(1, 2), fraction("package.i", "shop"));
    // One abstract class (Shape) among the three production classes of shop.
    assertEquals(new Fraction(1, 3), fraction("package.a", "shop"));
    assertEquals(1.0 / 6, value("package.d", "shop"), 1e-9);
    assertEquals(1, value("package.cyclic-dependencies", "shop"));
    assertEquals(1, value("package.cyclic-dependencies", "shop.util"));
  }
}
