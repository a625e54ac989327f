/*
 * Stand-in for the platform class com.intellij.ui.components.JBRadioButton, for running the plug-in
 * without the IDE. A plain JRadioButton.
 */
package com.intellij.ui.components;

import javax.swing.JRadioButton;

import org.jetbrains.annotations.Nullable;

/** A radio button. */
public class JBRadioButton extends JRadioButton {
  public JBRadioButton(@Nullable String text, boolean selected) {
    super(text, selected);
  }
}
