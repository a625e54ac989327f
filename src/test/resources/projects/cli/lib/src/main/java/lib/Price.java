/*
 * Sums eight integers through a static method, and the private constructor blocks instantiation.
 */
package lib;

public final class Price {
  private Price() {
  }

  public static int total(int a, int b, int c, int d, int e, int f, int g, int h) {
    return a + b + c + d + e + f + g + h;
  }
}
