/*
 * Approximates the area as three times the radius squared, so radius 2 gives 12.0.
 */
package shop;

import shop.util.Geometry;

public class Circle extends Shape {
  private final double radius;

  public Circle(double radius) {
    this.radius = radius;
  }

  @Override
  public double area() {
    return 3 * Geometry.square(radius);
  }
}
