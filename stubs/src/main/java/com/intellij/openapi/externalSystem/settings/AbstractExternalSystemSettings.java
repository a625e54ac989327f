/*
 * Stand-in for the platform class
 * com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings, for running the
 * plug-in without the IDE: the builds of one system linked to a project.
 */
package com.intellij.openapi.externalSystem.settings;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * A build system's settings of a project.
 */
public abstract class AbstractExternalSystemSettings {
  private final List<ExternalProjectSettings> linked = new CopyOnWriteArrayList<>();

  /** The linked builds. */
  public @NotNull Collection<? extends ExternalProjectSettings> getLinkedProjectsSettings() {
    return List.copyOf(linked);
  }

  public void linkProject(@NotNull ExternalProjectSettings settings) {
    linked.add(settings);
  }
}
