/*
 * Stand-in for the platform class com.intellij.openapi.module.ModuleType, for running the plug-in
 * without the IDE. Every stand-in module is a Java module, shown with a small module icon.
 */
package com.intellij.openapi.module;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * The kind of a module.
 */
public class ModuleType {
  private static final ModuleType JAVA = new ModuleType();

  private ModuleType() {
  }

  /**
   * The module's kind: Java for every stand-in module.
   */
  public static @NotNull ModuleType get(@NotNull Module module) {
    return JAVA;
  }

  /**
   * A 16×16 icon: a square with a darker frame.
   */
  public @NotNull Icon getIcon() {
    return new Icon() {
      @Override
      public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(new Color(0x6E, 0x9E, 0xD8));
        g.fillRect(x + 2, y + 3, 12, 10);
        g.setColor(new Color(0x38, 0x5C, 0x8C));
        g.drawRect(x + 2, y + 3, 11, 9);
      }

      @Override
      public int getIconWidth() {
        return 16;
      }

      @Override
      public int getIconHeight() {
        return 16;
      }
    };
  }
}
