/*
 * Stand-in for the platform class com.intellij.ui.JBColor, for running the plug-in without the IDE.
 * A colour with a light and a dark variant; the variant is picked from the current look and feel
 * each time the colour is read.
 */
package com.intellij.ui;

import java.awt.Color;

import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;

/** A colour that follows the look and feel: the light value on a bright theme, the dark one on a dark theme. */
public class JBColor extends Color {
  private final Color dark;

  public JBColor(int rgb, int darkRgb) {
    this(new Color(rgb), new Color(darkRgb));
  }

  public JBColor(@NotNull Color regular, @NotNull Color dark) {
    super(regular.getRGB(), true);
    this.dark = dark;
  }

  /** The colour of borders between parts of a panel. */
  public static @NotNull Color border() {
    return new JBColor(0xD1D1D1, 0x4B4B4B);
  }

  /** True when the panel background of the current look and feel is dark. */
  static boolean isDark() {
    Color background = UIManager.getColor("Panel.background");
    if (background == null) {
      return false;
    }
    return (background.getRed() * 299 + background.getGreen() * 587 + background.getBlue() * 114) / 1000 < 128;
  }

  @Override
  public int getRGB() {
    return isDark() ? dark.getRGB() : super.getRGB();
  }
}
