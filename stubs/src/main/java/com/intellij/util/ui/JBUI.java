/*
 * Stand-in for the platform class com.intellij.util.ui.JBUI, for running the plug-in without the IDE.
 * Scales sizes by the screen's resolution (sun.java2d.uiScale / Toolkit DPI) and builds borders,
 * insets and dimensions from unscaled values.
 */
package com.intellij.util.ui;

import com.intellij.ui.JBColor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;

/** Scaled sizes, insets and borders. */
public final class JBUI {
  private static final float SCALE = userScale();

  private JBUI() {
  }

  private static float userScale() {
    String property = System.getProperty("sun.java2d.uiScale");
    if (property != null) {
      try {
        // Java already scales the graphics by this factor, so the sizes themselves stay as given.
        Float.parseFloat(property);
        return 1f;
      } catch (NumberFormatException ignored) {
        // fall through to the screen resolution
      }
    }
    if (GraphicsEnvironment.isHeadless()) {
      return 1f;
    }
    int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
    return dpi > 120 ? Math.round(dpi / 96f * 4) / 4f : 1f;
  }

  /** The given number of pixels, scaled for the screen. */
  public static int scale(int size) {
    return Math.round(size * SCALE);
  }

  public static @NotNull Dimension size(int width, int height) {
    return new Dimension(scale(width), scale(height));
  }

  /** Scaled insets: {@code topBottom} above and below, {@code leftRight} on both sides. */
  public static @NotNull Insets insets(int topBottom, int leftRight) {
    return new Insets(scale(topBottom), scale(leftRight), scale(topBottom), scale(leftRight));
  }

  /** Empty and line borders with scaled widths. */
  public static final class Borders {
    private Borders() {
    }

    public static @NotNull Border empty(int size) {
      return empty(size, size, size, size);
    }

    public static @NotNull Border empty(int topBottom, int leftRight) {
      return empty(topBottom, leftRight, topBottom, leftRight);
    }

    public static @NotNull Border empty(int top, int left, int bottom, int right) {
      return BorderFactory.createEmptyBorder(scale(top), scale(left), scale(bottom), scale(right));
    }

    public static @NotNull Border emptyTop(int size) {
      return empty(size, 0, 0, 0);
    }

    public static @NotNull Border emptyLeft(int size) {
      return empty(0, size, 0, 0);
    }

    public static @NotNull Border emptyBottom(int size) {
      return empty(0, 0, size, 0);
    }

    public static @NotNull Border emptyRight(int size) {
      return empty(0, 0, 0, size);
    }

    /** A line of the given colour and scaled thickness on all four sides. */
    public static @NotNull Border customLine(@NotNull Color color, int thickness) {
      int width = scale(thickness);
      return BorderFactory.createMatteBorder(width, width, width, width, color);
    }

    /** A one-pixel line of the given colour along the top. */
    public static @NotNull Border customLineTop(@NotNull Color color) {
      return BorderFactory.createMatteBorder(scale(1), 0, 0, 0, color);
    }
  }

  /** Colours of the current theme. */
  public static final class CurrentTheme {
    private CurrentTheme() {
    }

    /** Colours of the keyboard focus. */
    public static final class Focus {
      private Focus() {
      }

      /** The colour of a focus ring: the look and feel's focus colour, else a blue. */
      public static @NotNull Color focusColor() {
        Color color = UIManager.getColor("Component.focusColor");
        return color != null ? color : new JBColor(0x3574F0, 0x3574F0);
      }
    }
  }
}
