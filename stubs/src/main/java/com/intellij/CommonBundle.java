/*
 * Stand-in for the platform class com.intellij.CommonBundle, for running the plug-in without the
 * IDE. The texts of common buttons, in the language of the IDE's locale (English, or Spanish when
 * that locale is Spanish).
 */
package com.intellij;

import org.jetbrains.annotations.NotNull;

/** Texts shared by the platform's dialogs. */
public final class CommonBundle {
  private CommonBundle() {
  }

  /** The text of a button that closes a window. */
  public static @NotNull String getCloseButtonText() {
    return "es".equals(DynamicBundle.getLocale().getLanguage()) ? "Cerrar" : "Close";
  }
}
