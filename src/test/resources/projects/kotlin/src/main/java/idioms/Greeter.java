package idioms;

/** Java beside the Kotlin. */
public class Greeter {
  public String greet(String name) {
    return name == null ? "hello" : "hello " + name;
  }
}
