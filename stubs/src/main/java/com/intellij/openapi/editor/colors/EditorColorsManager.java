/*
 * Stand-in for the platform class com.intellij.openapi.editor.colors.EditorColorsManager, for
 * running the plug-in without the IDE. Gives the one colour scheme there is.
 */
package com.intellij.openapi.editor.colors;

import org.jetbrains.annotations.NotNull;

/** The editor colour schemes. */
public final class EditorColorsManager {
  private static final EditorColorsManager INSTANCE = new EditorColorsManager();
  private final EditorColorsScheme scheme = new EditorColorsScheme();

  private EditorColorsManager() {
  }

  public static @NotNull EditorColorsManager getInstance() {
    return INSTANCE;
  }

  public @NotNull EditorColorsScheme getGlobalScheme() {
    return scheme;
  }
}
