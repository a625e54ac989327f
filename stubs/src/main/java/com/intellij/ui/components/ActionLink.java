/*
 * Stand-in for the platform class com.intellij.ui.components.ActionLink, for running the plug-in
 * without the IDE. A button drawn as a hyperlink: link-coloured text without a button frame, the
 * hand cursor, underlined while the mouse is over it; clicking it (or Space while focused) runs
 * its listener.
 */
package com.intellij.ui.components;

import com.intellij.ui.SimpleTextAttributes;

import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A hyperlink that performs an action. */
public class ActionLink extends JButton {

  public ActionLink(@NotNull String text, @Nullable ActionListener listener) {
    super(text);
    setBorderPainted(false);
    setContentAreaFilled(false);
    setRolloverEnabled(true);
    setMargin(new Insets(0, 0, 0, 0));
    setHorizontalAlignment(SwingConstants.LEADING);
    setForeground(SimpleTextAttributes.LINK_ATTRIBUTES.getFgColor());
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    if (listener != null) {
      addActionListener(listener);
    }
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (getModel().isRollover() && isEnabled() && getText() != null) {
      FontMetrics metrics = g.getFontMetrics(getFont());
      Insets insets = getInsets();
      int y = (getHeight() + metrics.getAscent() - metrics.getDescent()) / 2 + 1;
      g.setColor(getForeground());
      g.drawLine(insets.left, y, insets.left + metrics.stringWidth(getText()), y);
    }
  }
}
