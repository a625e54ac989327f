/*
 * Stand-in for the platform class org.jetbrains.jps.model.java.JavaModuleSourceRootTypes, for
 * running the plug-in without the IDE: the sets of Java root kinds.
 */
package org.jetbrains.jps.model.java;

import java.util.Set;

/**
 * Sets of Java source root kinds.
 */
public final class JavaModuleSourceRootTypes {
  /** Production and test sources. */
  public static final Set<JavaSourceRootType> SOURCES = Set.of(JavaSourceRootType.SOURCE, JavaSourceRootType.TEST_SOURCE);

  private JavaModuleSourceRootTypes() {
  }
}
