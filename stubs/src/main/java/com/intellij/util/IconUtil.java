/*
 * Stand-in for the platform class com.intellij.util.IconUtil, for running the plug-in without the IDE.
 * Gives the empty icon of the size of a node icon.
 */
package com.intellij.util;

import com.intellij.util.ui.EmptyIcon;
import com.intellij.util.ui.JBUI;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/** Icon helpers. */
public final class IconUtil {
  private IconUtil() {
  }

  /** An empty icon the size of a node icon (16×16); {@code scaled} scales it for the screen. */
  public static @NotNull Icon getEmptyIcon(boolean scaled) {
    int size = scaled ? JBUI.scale(16) : 16;
    return EmptyIcon.create(size, size);
  }
}
