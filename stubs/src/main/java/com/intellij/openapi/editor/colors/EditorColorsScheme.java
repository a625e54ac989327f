/*
 * Stand-in for the platform interface com.intellij.openapi.editor.colors.EditorColorsScheme, for
 * running the plug-in without the IDE. The editor colour scheme: the colours of the change markers
 * for light and dark look and feels.
 */
package com.intellij.openapi.editor.colors;

import com.intellij.ui.JBColor;

import java.awt.Color;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Colours of the editor. */
public final class EditorColorsScheme {
  private final Map<ColorKey, Color> colors = Map.of(
      EditorColors.ADDED_LINES_COLOR, new JBColor(0xBEE6BE, 0x384C38),
      EditorColors.MODIFIED_LINES_COLOR, new JBColor(0xBCCFF9, 0x43546A),
      EditorColors.DELETED_LINES_COLOR, new JBColor(0xD6D6D6, 0x656E76));

  EditorColorsScheme() {
  }

  /** The colour of {@code key}, or null when the scheme has none. */
  public @Nullable Color getColor(@NotNull ColorKey key) {
    return colors.get(key);
  }
}
