/*
 * Stand-in for the platform interface com.intellij.openapi.components.PersistentStateComponent, for
 * running the plug-in without the IDE. The stand-in host loads the state of a service that
 * implements it (and carries @State) when the service is created and writes it on save.
 */
package com.intellij.openapi.components;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A component whose state is kept in XML between runs.
 *
 * @param <T> the state: an org.jdom.Element or a bean
 */
public interface PersistentStateComponent<T> {

  /**
   * The state to write, or null to write nothing.
   */
  @Nullable T getState();

  /**
   * Takes the state read from storage.
   */
  void loadState(@NotNull T state);

  /**
   * Called instead of loadState when nothing is stored.
   */
  default void noStateLoaded() {
  }
}
