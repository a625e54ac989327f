/*
 * Reverses a payment by building a new one with the cents negated.
 */
package shop.app;

import shop.core.Payment;

public class Refund {
  public Payment reverse(Payment payment) {
    return new Payment(-payment.cents());
  }
}
