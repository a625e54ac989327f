/*
 * Declares the single area method that Box implements.
 */
package demo;

public interface Shape {
  double area();
}
