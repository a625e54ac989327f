/*
 * Holds an immutable amount in cents, read through cents().
 */
package shop.core;

public class Payment {
  private final int cents;

  public Payment(int cents) {
    this.cents = cents;
  }

  public int cents() {
    return cents;
  }
}
