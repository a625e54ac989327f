/*
 * Stand-in for the platform interface com.intellij.openapi.options.Configurable, for running the
 * plug-in without the IDE. A page of the Settings dialog: its name, its component, and how it
 * compares, applies and resets the settings shown.
 */
package com.intellij.openapi.options;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

/** A settings page. */
public interface Configurable {
  /** The page's name in the settings tree. */
  @Nls String getDisplayName();

  /** Creates the page's component; called once before the other calls. */
  @Nullable JComponent createComponent();

  /** Whether the component shows other values than the stored settings. */
  boolean isModified();

  /** Stores the values shown. */
  void apply();

  /** Shows the stored settings again. */
  default void reset() {
  }

  /** Releases the component when the dialog closes. */
  default void disposeUIResources() {
  }
}
