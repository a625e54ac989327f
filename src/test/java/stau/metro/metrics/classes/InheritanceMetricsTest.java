/*
 * Checks the class size and inheritance metrics of the shop sample, where Circle (Circle.java)
 * extends the abstract Shape (Shape.java): members inherited from a source class count, those of
 * Object do not, and the subclass in the other file is found by the project-wide searches.
 */
package stau.metro.metrics.classes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static stau.metro.MeasuredShop.value;

class InheritanceMetricsTest {

  @Test
  void depthAndChildrenFollowTheHierarchyAcrossFiles() {
    assertEquals(1, value("class.dit", "shop.Shape"));
    assertEquals(2, value("class.dit", "shop.Circle"));
    assertEquals(1, value("class.noc", "shop.Shape"));
    assertEquals(0, value("class.noc", "shop.Circle"));
    // Circle.area() implements the abstract Shape.area().
    assertEquals(1, value("method.implementations", "shop.Shape.area()"));
  }

  @Test
  void operationsAndAttributesCountInheritedMembers() {
    // Circle: its constructor, area() and the inherited describe(); radius and the inherited name.
    assertEquals(2, value("class.cso", "shop.Circle"));
    assertEquals(1, value("class.noic", "shop.Circle"));
    // area() implements an abstract method, so it is added, not overridden.
    assertEquals(1, value("class.noac", "shop.Circle"));
    assertEquals(0, value("class.nooc", "shop.Circle"));
    assertEquals(1, value("class.constructors", "shop.Circle"));
    assertEquals(2, value("class.csa", "shop.Circle"));
    assertEquals(1, value("class.naac", "shop.Circle"));
    assertEquals(1, value("class.naic", "shop.Circle"));
    // Shape: area() and describe(), nothing from Object.
    assertEquals(2, value("class.cso", "shop.Shape"));
    assertEquals(0, value("class.noic", "shop.Shape"));
  }
}
