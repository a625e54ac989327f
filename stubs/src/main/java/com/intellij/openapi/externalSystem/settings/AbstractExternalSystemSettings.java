/*
 * Stand-in for the platform class
 * com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings, for running the
 * plug-in without the IDE: the builds of one system linked to a project.
 */
package com.intellij.openapi.externalSystem.settings;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A build system's settings of a project.
 */
public abstract class AbstractExternalSystemSettings {
  /** The linked builds: none, as the stand-in links no build. */
  public @NotNull Collection<? extends ExternalProjectSettings> getLinkedProjectsSettings() {
    return List.of();
  }
}
