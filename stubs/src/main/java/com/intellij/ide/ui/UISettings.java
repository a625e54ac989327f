/*
 * Stand-in for the platform class com.intellij.ide.ui.UISettings, for running the plug-in without
 * the IDE. The appearance settings the plug-in reads: how many editor tabs may be open.
 */
package com.intellij.ide.ui;

import org.jetbrains.annotations.NotNull;

/** Settings of the IDE's appearance. */
public final class UISettings {
  private static final UISettings INSTANCE = new UISettings();
  private final int editorTabLimit = Integer.getInteger("stau.editorTabLimit", 10);

  private UISettings() {
  }

  public static @NotNull UISettings getInstance() {
    return INSTANCE;
  }

  /** How many files the editor keeps open at most (system property stau.editorTabLimit, default 10). */
  public int getEditorTabLimit() {
    return editorTabLimit;
  }
}
