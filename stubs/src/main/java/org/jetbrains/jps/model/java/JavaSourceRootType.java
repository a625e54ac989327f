/*
 * Stand-in for the platform class org.jetbrains.jps.model.java.JavaSourceRootType, for running the
 * plug-in without the IDE: the two kinds of Java roots of the stand-in's modules.
 */
package org.jetbrains.jps.model.java;

/**
 * The kind of a Java source root.
 */
public enum JavaSourceRootType {
  /** Production sources. */
  SOURCE,
  /** Test sources. */
  TEST_SOURCE
}
