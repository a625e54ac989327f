/*
 * Stand-in for the platform class com.intellij.ui.components.JBPanelWithEmptyText, for running the
 * plug-in without the IDE. A JPanel that, while it has no child components, paints its empty text
 * (with clickable links) in its centre.
 */
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import java.awt.Graphics;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/** A panel with an empty text. */
public class JBPanelWithEmptyText extends JPanel {
  private final StatusText emptyText = new StatusText(this) {
    @Override
    protected boolean isStatusVisible() {
      return getComponentCount() == 0;
    }
  };

  public JBPanelWithEmptyText() {
    super();
  }

  /** The text shown while the panel is empty. */
  public @NotNull StatusText getEmptyText() {
    return emptyText;
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    emptyText.paint(this, g);
  }
}
