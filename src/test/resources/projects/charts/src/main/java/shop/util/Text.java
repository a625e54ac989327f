/*
 * Pads text with trailing spaces up to a width, leaving longer text as it is, and tests for null
 * or empty text.
 */
package shop.util;

public class Text {
  public static String pad(String text, int width) {
    StringBuilder result = new StringBuilder(text);
    while (result.length() < width) {
      result.append(' ');
    }
    return result.toString();
  }

  public static boolean blank(String text) {
    return text == null || text.isEmpty();
  }
}
