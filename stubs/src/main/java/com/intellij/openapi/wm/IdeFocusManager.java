/*
 * Stand-in for the platform class com.intellij.openapi.wm.IdeFocusManager, for running the plug-in
 * without the IDE. Moves the keyboard focus to a component.
 */
package com.intellij.openapi.wm;

import java.awt.Component;

import org.jetbrains.annotations.NotNull;

/** Moves the focus. */
public final class IdeFocusManager {
  private static final IdeFocusManager INSTANCE = new IdeFocusManager();

  private IdeFocusManager() {
  }

  public static @NotNull IdeFocusManager getGlobalInstance() {
    return INSTANCE;
  }

  /** Focuses {@code component}; {@code forced} also brings its window to the front. */
  public void requestFocus(@NotNull Component component, boolean forced) {
    if (forced) {
      component.requestFocus();
    } else {
      component.requestFocusInWindow();
    }
  }
}
