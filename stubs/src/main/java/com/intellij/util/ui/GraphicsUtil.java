/*
 * Stand-in for the platform class com.intellij.util.ui.GraphicsUtil, for running the plug-in without
 * the IDE. Turns on antialiasing of shapes and text.
 */
package com.intellij.util.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import org.jetbrains.annotations.NotNull;

/** Graphics set-up helpers. */
public final class GraphicsUtil {
  private GraphicsUtil() {
  }

  /** Antialiases shapes and text drawn on {@code g}. */
  public static void setupAntialiasing(@NotNull Graphics g) {
    if (g instanceof Graphics2D g2) {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }
  }
}
