/*
 * Returns a comparator that orders strings by length, shortest first, with equal lengths comparing
 * as equal.
 */
package shop.app;

import java.util.Comparator;

public class Ledger {
  public Comparator<String> byLength() {
    return new Comparator<String>() {
      @Override
      public int compare(String left, String right) {
        return Integer.compare(left.length(), right.length());
      }
    };
  }
}
