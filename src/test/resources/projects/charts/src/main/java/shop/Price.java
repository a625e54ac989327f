/*
 * Rounds cents down to a multiple of five, and picks a tax by dividing cents by the region number
 * plus four.
 */
package shop;

public class Price {
  public static int round(int cents) {
    // Java's remainder keeps the sign, so negatives round toward zero: -7 gives -5, and 12 gives
    // 10.
    return cents - cents % 5;
  }

  public static int tax(int cents, int region) {
    switch (region) {
      case 1: return cents / 5;
      case 2: return cents / 6;
      case 3: return cents / 7;
      case 4: return cents / 8;
      case 5: return cents / 9;
      case 6: return cents / 10;
      case 7: return cents / 11;
      case 8: return cents / 12;
      case 9: return cents / 13;
      case 10: return cents / 14;
      case 11: return cents / 15;
      case 12: return cents / 16;
      case 13: return cents / 17;
      case 14: return cents / 18;
      case 15: return cents / 19;
      case 16: return cents / 20;
      case 17: return cents / 21;
      case 18: return cents / 22;
      case 19: return cents / 23;
      case 20: return cents / 24;
      // Regions outside 1 to 20 get no tax.
      default: return 0;
    }
  }
}
