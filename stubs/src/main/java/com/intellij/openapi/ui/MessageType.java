/*
 * Stand-in for the platform class com.intellij.openapi.ui.MessageType, for running the plug-in
 * without the IDE. The kind of a notification (information, warning, error) with its icon and
 * background colour.
 */
package com.intellij.openapi.ui;

import com.intellij.icons.AllIcons;
import com.intellij.ui.JBColor;

import java.awt.Color;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/** The kind of a balloon or status message. */
public final class MessageType {
  public static final MessageType INFO = new MessageType("INFO", null, new JBColor(0xE6EEF7, 0x2B3D54));
  public static final MessageType WARNING = new MessageType("WARNING", AllIcons.General.Warning, new JBColor(0xFFF6DE, 0x4B4133));
  public static final MessageType ERROR = new MessageType("ERROR", AllIcons.General.Error, new JBColor(0xFFF0F0, 0x4E3A3A));

  private final String name;
  private final Icon icon;
  private final Color background;

  private MessageType(@NotNull String name, Icon icon, @NotNull Color background) {
    this.name = name;
    this.icon = icon;
    this.background = background;
  }

  /** The icon shown beside the message; none for information. */
  public Icon getDefaultIcon() {
    return icon;
  }

  public @NotNull Color getPopupBackground() {
    return background;
  }

  @Override
  public String toString() {
    return name;
  }
}
