package shop;

/**
 * A shape with a name.
 */
public abstract class Shape {
  // TODO give every shape a name
  protected String name;

  /** The area of the shape. */
  public abstract double area();

  public String describe() {
    return name + ": " + area(); // TODO round the area
  }
}
