/*
 * Stand-in for the platform class com.intellij.openapi.externalSystem.model.ProjectSystemId, for
 * running the plug-in without the IDE: the id and readable name of a build system.
 */
package com.intellij.openapi.externalSystem.model;

import org.jetbrains.annotations.NotNull;

/**
 * Names a build system.
 */
public final class ProjectSystemId {
  private final String id;
  private final String readableName;

  public ProjectSystemId(@NotNull String id, @NotNull String readableName) {
    this.id = id;
    this.readableName = readableName;
  }

  public @NotNull String getReadableName() {
    return readableName;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ProjectSystemId system && system.id.equals(id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
