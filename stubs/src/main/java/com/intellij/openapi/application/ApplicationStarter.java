/*
 * Stand-in for the platform interface com.intellij.openapi.application.ApplicationStarter, for
 * running the plug-in without the IDE. The stand-in's launcher runs the starter registered under
 * the command's first argument (appStarter in plugin.xml) with all the arguments.
 */
package com.intellij.openapi.application;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A command the application runs instead of opening its window.
 */
public interface ApplicationStarter {

  /** main runs on the event dispatch thread without a modal state. */
  int NON_MODAL = 1;
  /** main runs off the event dispatch thread. */
  int NOT_IN_EDT = 2;

  /**
   * Where main runs: one of the constants above.
   */
  default int getRequiredModality() {
    return NON_MODAL;
  }

  /**
   * Whether the command runs without a user interface.
   */
  default boolean isHeadless() {
    return false;
  }

  /**
   * Runs the command; the first argument is the command's name.
   */
  void main(@NotNull List<String> args);
}
