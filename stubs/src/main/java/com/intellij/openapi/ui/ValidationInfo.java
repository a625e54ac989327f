/*
 * Stand-in for the platform class com.intellij.openapi.ui.ValidationInfo, for running the plug-in
 * without the IDE. A validation error of a dialog: the message and the component it concerns.
 */
package com.intellij.openapi.ui;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An error found by a dialog's validation. */
public final class ValidationInfo {
  public final @NotNull String message;
  public final @Nullable JComponent component;

  public ValidationInfo(@NotNull String message, @Nullable JComponent component) {
    this.message = message;
    this.component = component;
  }
}
