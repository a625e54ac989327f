/*
 * Stand-in for the platform interface com.intellij.openapi.actionSystem.UiDataProvider, for running
 * the plug-in without the IDE. Implemented by a component that offers values (selection, copy
 * provider…) to the actions invoked from it or from its children.
 */
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

/** A component that contributes values to the data context. */
public interface UiDataProvider {
  /** Puts the component's current values into {@code sink}; called on the UI thread. */
  void uiDataSnapshot(@NotNull DataSink sink);
}
