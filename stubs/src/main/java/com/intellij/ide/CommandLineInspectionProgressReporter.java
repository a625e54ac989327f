/*
 * Stand-in for the platform interface com.intellij.ide.CommandLineInspectionProgressReporter, for
 * running the plug-in without the IDE: where command-line project configurators report to.
 */
package com.intellij.ide;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the messages of a command-line project configuration.
 */
public interface CommandLineInspectionProgressReporter {

  void reportError(@NotNull String message);

  void reportMessage(int minVerboseLevel, @NotNull String message);
}
