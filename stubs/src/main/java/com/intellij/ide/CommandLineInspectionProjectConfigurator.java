/*
 * Stand-in for the platform interface com.intellij.ide.CommandLineInspectionProjectConfigurator,
 * for running the plug-in without the IDE. Configurators are extensions of
 * com.intellij.commandLineInspectionProjectConfigurator; the stand-in has none, its projects need
 * no configuration.
 */
package com.intellij.ide;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;

import java.nio.file.Path;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Prepares a project for a command-line run.
 */
public interface CommandLineInspectionProjectConfigurator {
  ExtensionPointName<CommandLineInspectionProjectConfigurator> EP_NAME =
      ExtensionPointName.create("com.intellij.commandLineInspectionProjectConfigurator");

  default boolean isApplicable(@NotNull ConfiguratorContext context) {
    return true;
  }

  default void configureEnvironment(@NotNull ConfiguratorContext context) {
  }

  default void preConfigureProject(@NotNull Project project, @NotNull ConfiguratorContext context) {
  }

  default void configureProject(@NotNull Project project, @NotNull ConfiguratorContext context) {
  }

  /**
   * What a configurator is given.
   */
  interface ConfiguratorContext {

    @NotNull CommandLineInspectionProgressReporter getLogger();

    @NotNull ProgressIndicator getProgressIndicator();

    @NotNull Path getProjectPath();

    @NotNull Predicate<Path> getFilesFilter();
  }
}
