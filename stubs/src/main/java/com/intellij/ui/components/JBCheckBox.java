/*
 * Stand-in for the platform class com.intellij.ui.components.JBCheckBox, for running the plug-in
 * without the IDE. A plain JCheckBox.
 */
package com.intellij.ui.components;

import javax.swing.JCheckBox;

import org.jetbrains.annotations.Nullable;

/** A check box. */
public class JBCheckBox extends JCheckBox {
  public JBCheckBox() {
    super();
  }

  public JBCheckBox(@Nullable String text) {
    super(text);
  }

  public JBCheckBox(@Nullable String text, boolean selected) {
    super(text, selected);
  }
}
