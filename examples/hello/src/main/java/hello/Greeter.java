/*
 * Builds a greeting for a name from an hour and a language code; any code other than es or de
 * gives English.
 */
package hello;

/** Greets in English, Spanish or German, by the time of day. */
public class Greeter {
  private final String language;

  public Greeter(String language) {
    this.language = language;
  }

  public String greet(int hour, String name) {
    String greeting;
    // Hours outside 0 to 23 are rejected; 0 to 11 is morning, 12 to 17 afternoon and 18 to 23
    // evening, so hour 18 gives Good evening.
    if (hour < 0 || hour > 23) {
      throw new IllegalArgumentException("hour " + hour);
    } else if (hour < 12) {
      greeting = switch (language) {
        case "es" -> "Buenos días";
        case "de" -> "Guten Morgen";
        default -> "Good morning";
      };
    } else if (hour < 18) {
      greeting = switch (language) {
        case "es" -> "Buenas tardes";
        case "de" -> "Guten Tag";
        default -> "Good afternoon";
      };
    } else {
      greeting = language.equals("es") ? "Buenas noches" : language.equals("de") ? "Guten Abend" : "Good evening";
    }
    return greeting + ", " + name + "!";
  }
}
