/*
 * Stand-in for the platform class com.intellij.ui.SimpleTextAttributes, for running the plug-in
 * without the IDE. The style (bold, italic, underline, speed-search match) and the colours of one
 * text fragment of a SimpleColoredComponent.
 */
package com.intellij.ui;

import java.awt.Color;
import java.awt.Font;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** How a text fragment is drawn; null colours mean the component's own. */
public final class SimpleTextAttributes {
  public static final int STYLE_PLAIN = Font.PLAIN;
  public static final int STYLE_BOLD = Font.BOLD;
  public static final int STYLE_UNDERLINE = 1 << 2;
  /** The fragment matches the speed-search pattern and is highlighted. */
  public static final int STYLE_SEARCH_MATCH = 1 << 3;

  public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, null);
  public static final SimpleTextAttributes REGULAR_BOLD_ATTRIBUTES = new SimpleTextAttributes(STYLE_BOLD, null);
  public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, new JBColor(0x8C8C8C, 0x808080));
  public static final SimpleTextAttributes LINK_ATTRIBUTES = new SimpleTextAttributes(STYLE_UNDERLINE, new JBColor(0x2A5DB0, 0x589DF6));

  private final int style;
  private final Color fgColor;
  private final Color bgColor;
  private final Color waveColor;

  public SimpleTextAttributes(int style, @Nullable Color fgColor) {
    this(null, fgColor, null, style);
  }

  public SimpleTextAttributes(@Nullable Color bgColor, @Nullable Color fgColor, @Nullable Color waveColor, int style) {
    this.style = style;
    this.fgColor = fgColor;
    this.bgColor = bgColor;
    this.waveColor = waveColor;
  }

  public int getStyle() {
    return style;
  }

  public @Nullable Color getFgColor() {
    return fgColor;
  }

  public @Nullable Color getBgColor() {
    return bgColor;
  }

  public @Nullable Color getWaveColor() {
    return waveColor;
  }

  /** The java.awt.Font style bits (bold, italic) of this style. */
  public int getFontStyle() {
    return style & (Font.BOLD | Font.ITALIC);
  }

  /**
   * A copy with the given style and colours; a style of -1 and null colours keep this
   * fragment's.
   */
  public @NotNull SimpleTextAttributes derive(int style, @Nullable Color fg, @Nullable Color bg, @Nullable Color wave) {
    return new SimpleTextAttributes(bg != null ? bg : bgColor, fg != null ? fg : fgColor, wave != null ? wave : waveColor,
        style == -1 ? this.style : style);
  }
}
