/*
 * Collects integer prices in insertion order and sums them with total, while discount and grade
 * map a number to a result through fixed thresholds.
 */
package shop;

import java.util.ArrayList;
import java.util.List;

public class Cart {
  private final List<Integer> prices = new ArrayList<>();

  public void add(int price) {
    prices.add(price);
  }

  public int total() {
    int sum = 0;
    for (int price : prices) {
      sum += price;
    }
    return sum;
  }

  public int discount(int total, boolean member) {
    if (member && total > 100) {
      // Integer division truncates, so a member total of 155 gives 15.
      return total / 10;
    }
    return total > 500 ? 20 : 0;
  }

  public String grade(int score) {
    if (score > 90) return "A";
    if (score > 80) return "B";
    if (score > 70) return "C";
    if (score > 60) return "D";
    if (score > 50) return "E";
    if (score > 40) return "F";
    if (score > 30) return "G";
    if (score > 20) return "H";
    if (score > 10) return "I";
    if (score > 5) return "J";
    // Scores of 5 or below, including negatives, end here.
    return "K";
  }
}
