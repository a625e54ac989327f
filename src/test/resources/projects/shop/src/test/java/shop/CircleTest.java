/*
 * Tests Circle's area and its describe text, and builds dynamic tests for two radii.
 */
package shop;

import java.util.List;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.DynamicTest.dynamicTest;

class CircleTest {

  @Test
  void area() {
    // Radius 1 gives 3 times 1 squared, so exactly 3.0.
    assertEquals(3.0, new Circle(1).area());
  }

  @Test
  void describe() {
    Circle circle = new Circle(2);
    // Radius 2 gives area 12.0, which describe appends after the name.
    assertTrue(circle.describe().endsWith("12.0"));
    assertEquals(12.0, circle.area());
  }

  @TestFactory
  List<DynamicTest> radii() {
    // Both radii give positive areas, 3.0 and 12.0.
    return List.of(
        dynamicTest("one", () -> assertTrue(new Circle(1).area() > 0)),
        dynamicTest("two", () -> assertTrue(new Circle(2).area() > 0)));
  }

  void helper() {
  }
}
