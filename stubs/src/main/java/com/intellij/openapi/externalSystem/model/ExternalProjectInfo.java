/*
 * Stand-in for the platform class com.intellij.openapi.externalSystem.model.ExternalProjectInfo, for
 * running the plug-in without the IDE: the imported data of a linked build.
 */
package com.intellij.openapi.externalSystem.model;

import org.jetbrains.annotations.Nullable;

/**
 * What an import produced for a linked build.
 */
public final class ExternalProjectInfo {
  private final @Nullable Object structure;

  public ExternalProjectInfo(@Nullable Object structure) {
    this.structure = structure;
  }

  /** The imported project structure, or null when the import produced none. */
  public @Nullable Object getExternalProjectStructure() {
    return structure;
  }
}
