/*
 * A rectangle implementing Shape, with area as width times height, plus a package-private sum of
 * eight integers.
 */
package demo;

public class Box implements Shape {
  private final double width;
  private final double height;

  public Box(double width, double height) {
    this.width = width;
    this.height = height;
  }

  public double area() {
    return width * height;
  }

  static int sum(int a, int b, int c, int d, int e, int f, int g, int h) {
    return a + b + c + d + e + f + g + h;
  }
}
