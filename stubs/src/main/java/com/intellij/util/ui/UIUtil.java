/*
 * Stand-in for the platform class com.intellij.util.ui.UIUtil, for running the plug-in without the
 * IDE. Colours and icons of the current look and feel, the styles of small notes, and mnemonic
 * handling of texts.
 */
package com.intellij.util.ui;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.text.TextWithMnemonic;
import com.intellij.ui.JBColor;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;

/** Look-and-feel values and text helpers. */
public final class UIUtil {
  private UIUtil() {
  }

  /** Font sizes of components. */
  public enum ComponentStyle { LARGE, REGULAR, SMALL, MINI }

  /** Text colours of components: the label colour or a lighter one for notes. */
  public enum FontColor { NORMAL, BRIGHTER }

  public static @NotNull Color getPanelBackground() {
    return colorOr("Panel.background", new JBColor(0xF2F2F2, 0x3C3F41));
  }

  public static @NotNull Color getLabelForeground() {
    return colorOr("Label.foreground", new JBColor(0x000000, 0xBBBBBB));
  }

  /** The colour of help and note texts: grey between the label and the background. */
  public static @NotNull Color getContextHelpForeground() {
    return new JBColor(0x6C707E, 0x8C8C8C);
  }

  public static @NotNull Icon getTreeCollapsedIcon() {
    Icon icon = UIManager.getIcon("Tree.collapsedIcon");
    return icon != null ? icon : AllIcons.General.ArrowRight;
  }

  public static @NotNull Icon getTreeExpandedIcon() {
    Icon icon = UIManager.getIcon("Tree.expandedIcon");
    return icon != null ? icon : AllIcons.General.ArrowDown;
  }

  /** The text without its mnemonic marker. */
  public static @NotNull String removeMnemonic(@NotNull String text) {
    return TextWithMnemonic.parse(text).getText();
  }

  /** How far the text of {@code checkBox} starts from its left edge: the box icon, the gap and the insets. */
  public static int getCheckBoxTextHorizontalOffset(@NotNull JCheckBox checkBox) {
    Icon icon = checkBox.getIcon();
    if (icon == null) {
      icon = UIManager.getIcon("CheckBox.icon");
    }
    Insets insets = checkBox.getInsets();
    return insets.left + (icon == null ? 0 : icon.getIconWidth()) + checkBox.getIconTextGap();
  }

  private static @NotNull Color colorOr(@NotNull String key, @NotNull Color fallback) {
    Color color = UIManager.getColor(key);
    return color != null ? color : fallback;
  }
}
