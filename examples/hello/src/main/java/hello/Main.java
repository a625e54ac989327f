package hello;

/** Prints a greeting for the hour given as the first argument. */
public final class Main {
  private Main() {
  }

  public static void main(String[] args) {
    int hour = args.length > 0 ? Integer.parseInt(args[0]) : 12;
    String language = args.length > 1 ? args[1] : "en";
    System.out.println(new Greeter(language).greet(hour, "World"));
  }
}
