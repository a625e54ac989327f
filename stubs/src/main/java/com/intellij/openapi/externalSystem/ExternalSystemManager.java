/*
 * Stand-in for the platform interface com.intellij.openapi.externalSystem.ExternalSystemManager,
 * for running the plug-in without the IDE. Managers (Maven, Gradle, ...) are extensions of
 * com.intellij.externalSystemManager; the stand-in has none, its projects are not imported.
 */
package com.intellij.openapi.externalSystem;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings;
import com.intellij.openapi.project.Project;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * A build system the IDE imports projects from.
 */
public interface ExternalSystemManager {
  ExtensionPointName<ExternalSystemManager> EP_NAME = ExtensionPointName.create("com.intellij.externalSystemManager");

  @NotNull ProjectSystemId getSystemId();

  /** The system's settings of a project. */
  @NotNull Function<Project, ? extends AbstractExternalSystemSettings> getSettingsProvider();
}
