/*
 * Adds eleven integers, passing the first eight to the library's eight-argument sum.
 */
package app;

import lib.Price;

public class Order {
  public int place(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k) {
    return Price.total(a, b, c, d, e, f, g, h) + i + j + k;
  }
}
