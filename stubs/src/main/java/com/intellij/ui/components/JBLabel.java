/*
 * Stand-in for the platform class com.intellij.ui.components.JBLabel, for running the plug-in without
 * the IDE. A JLabel that can also take a component style (a smaller font) and a font colour (the
 * lighter colour of notes).
 */
package com.intellij.ui.components;

import com.intellij.util.ui.UIUtil;

import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A label. */
public class JBLabel extends JLabel {
  public JBLabel() {
    super();
  }

  public JBLabel(@Nullable Icon icon) {
    super(icon);
  }

  public JBLabel(@NotNull String text) {
    super(text);
  }

  public JBLabel(@NotNull String text, int horizontalAlignment) {
    super(text, horizontalAlignment);
  }

  public JBLabel(@NotNull String text, @Nullable Icon icon, int horizontalAlignment) {
    super(text, icon, horizontalAlignment);
  }

  /** A label in the given style: SMALL and MINI shrink the font, BRIGHTER greys the text as for notes. */
  public JBLabel(@NotNull String text, @NotNull UIUtil.ComponentStyle style, @NotNull UIUtil.FontColor fontColor) {
    super(text, SwingConstants.LEADING);
    Font font = getFont();
    if (font != null) {
      float size = switch (style) {
        case LARGE -> font.getSize2D() + 2;
        case REGULAR -> font.getSize2D();
        case SMALL -> font.getSize2D() - 2;
        case MINI -> font.getSize2D() - 4;
      };
      setFont(font.deriveFont(size));
    }
    if (fontColor == UIUtil.FontColor.BRIGHTER) {
      setForeground(UIUtil.getContextHelpForeground());
    }
  }
}
