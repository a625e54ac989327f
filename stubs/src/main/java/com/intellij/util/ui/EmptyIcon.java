/*
 * Stand-in for the platform class com.intellij.util.ui.EmptyIcon, for running the plug-in without
 * the IDE. An icon of a given size that paints nothing.
 */
package com.intellij.util.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/** A transparent icon that only takes up space. */
public final class EmptyIcon implements Icon {
  private final int width;
  private final int height;

  private EmptyIcon(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public static @NotNull EmptyIcon create(int width, int height) {
    return new EmptyIcon(width, height);
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
  }

  @Override
  public int getIconWidth() {
    return width;
  }

  @Override
  public int getIconHeight() {
    return height;
  }
}
