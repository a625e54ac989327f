/*
 * Stand-in for the platform class com.intellij.util.ui.JBFont, for running the plug-in without the IDE.
 * Gives the look and feel's label font.
 */
package com.intellij.util.ui;

import java.awt.Font;

import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;

/** Fonts of the user interface. */
public class JBFont extends Font {
  private JBFont(@NotNull Font font) {
    super(font);
  }

  /** The font of labels in the current look and feel. */
  public static @NotNull JBFont label() {
    Font font = UIManager.getFont("Label.font");
    return new JBFont(font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 13));
  }
}
