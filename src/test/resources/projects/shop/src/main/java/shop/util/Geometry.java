/*
 * Squares numbers and sums the areas of an array of shapes, where an empty array gives 0.
 */
package shop.util;

import shop.Shape;

public final class Geometry {
  public static double square(double x) {
    return x * x;
  }

  public static double total(Shape[] shapes) {
    double sum = 0;
    for (Shape shape : shapes) {
      sum += shape.area();
    }
    return sum;
  }
}
