/*
 * Stand-in for the platform interface com.intellij.openapi.actionSystem.DataContext, for running the
 * plug-in without the IDE. The values (project, selection, copy provider…) around the component an
 * action is invoked from.
 */
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Values available to an action, by key. */
public interface DataContext {
  /** A context without any values. */
  DataContext EMPTY_CONTEXT = new DataContext() {
    @Override
    public <T> @Nullable T getData(@NotNull DataKey<T> key) {
      return null;
    }
  };

  /** The value of {@code key}, or null when the context has none. */
  <T> @Nullable T getData(@NotNull DataKey<T> key);
}
