/*
 * Adjusts a base price by membership or code, then adds the code's number twice.
 */
package shop;

public class Pricing {
  public int price(int base, boolean member, String code) {
    int price = base;
    if (member && base > 100) {
      price -= 10;
    } else if (code != null) {
      switch (code) {
        case "A":
          price -= 5;
          break;
        default:
          price -= 1;
      }
    }
    for (int i = 0; i < 2; i++) {
      try {
        // Null or non-numeric codes throw NumberFormatException and add 1 instead, so code "A" on
        // base 50 gives 47.
        price += Integer.parseInt(code);
      } catch (NumberFormatException e) {
        price++;
      }
    }
    return price;
  }

  int sum(int a, int b) {
    return a + b;
  }
}
