/*
 * Stand-in for the platform class com.intellij.ui.TitledSeparator, for running the plug-in without
 * the IDE. A section title followed by a horizontal line across the rest of the width.
 */
package com.intellij.ui;

import com.intellij.util.ui.JBUI;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.jetbrains.annotations.NotNull;

/** A titled line separating sections of a form. */
public class TitledSeparator extends JPanel {
  private final JLabel label = new JLabel();

  public TitledSeparator(@NotNull String text) {
    super(new GridBagLayout());
    label.setText(text);
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.WEST;
    add(label, constraints);
    constraints.gridx = 1;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(0, JBUI.scale(6), 0, 0);
    add(new JSeparator(), constraints);
    setBorder(JBUI.Borders.empty(8, 0, 2, 0));
  }
}
