package org.junit.jupiter.api;

/** Stands in for JUnit's class: the sample has no jars. */
public class DynamicTest {
  public static DynamicTest dynamicTest(String name, Runnable test) {
    return new DynamicTest();
  }
}
