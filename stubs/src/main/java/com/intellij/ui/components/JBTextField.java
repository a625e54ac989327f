/*
 * Stand-in for the platform class com.intellij.ui.components.JBTextField, for running the plug-in
 * without the IDE. A JTextField that paints a grey hint (its empty text) while it holds no text.
 */
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import java.awt.Graphics;

import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/** A text field with an empty-text hint. */
public class JBTextField extends JTextField {
  private final StatusText emptyText = new StatusText(this) {
    @Override
    protected boolean isStatusVisible() {
      return getDocument().getLength() == 0;
    }
  };

  public JBTextField() {
    super();
  }

  public JBTextField(int columns) {
    super(columns);
  }

  /** The hint shown while the field is empty. */
  public @NotNull StatusText getEmptyText() {
    return emptyText;
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    emptyText.paintHint(this, g);
  }
}
