/*
 * Stand-in for the platform class com.intellij.util.ui.FormBuilder, for running the plug-in without
 * the IDE. Lays out a form of rows in two columns (labels, components) with GridBagLayout: a plain
 * component spans both columns, a labelled one puts its label on the left, a right-column one sits
 * under the components, and a vertical gap adds space.
 */
package com.intellij.util.ui;

import com.intellij.openapi.util.text.TextWithMnemonic;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/** Builds a form panel row by row. */
public final class FormBuilder {
  private static final int ROW_GAP = 4;
  private static final int LABEL_GAP = 8;
  private final JPanel panel = new JPanel(new GridBagLayout());
  private int row;
  private int pendingGap;

  private FormBuilder() {
  }

  public static @NotNull FormBuilder createFormBuilder() {
    return new FormBuilder();
  }

  /** A row holding {@code component} across both columns. */
  public @NotNull FormBuilder addComponent(@NotNull JComponent component) {
    add(component, 0, 2, 0);
    return this;
  }

  /** A row holding {@code component} in the right column, under the labelled components. */
  public @NotNull FormBuilder addComponentToRightColumn(@NotNull JComponent component) {
    add(component, 1, 1, 0);
    return this;
  }

  /** A row with the label {@code text} on the left and {@code component} on the right. */
  public @NotNull FormBuilder addLabeledComponent(@NotNull String text, @NotNull JComponent component) {
    TextWithMnemonic parsed = TextWithMnemonic.parse(text);
    JLabel label = new JLabel(parsed.getText());
    if (parsed.hasMnemonic()) {
      label.setDisplayedMnemonic(parsed.getMnemonicChar());
      label.setDisplayedMnemonicIndex(parsed.getMnemonicIndex());
    }
    label.setLabelFor(component);
    GridBagConstraints constraints = constraints(0, 1, 0);
    constraints.fill = GridBagConstraints.NONE;
    constraints.insets.right = JBUI.scale(LABEL_GAP);
    panel.add(label, constraints);
    add(component, 1, 1, 0);
    return this;
  }

  /** Space of {@code height} unscaled pixels above the next row. */
  public @NotNull FormBuilder addVerticalGap(int height) {
    pendingGap += height;
    return this;
  }

  /** A last row holding {@code component}, which takes all the height left; {@code gap} lies above it. */
  public @NotNull FormBuilder addComponentFillVertically(@NotNull JPanel component, int gap) {
    pendingGap += gap;
    GridBagConstraints constraints = constraints(0, 2, 1);
    constraints.fill = GridBagConstraints.BOTH;
    panel.add(component, constraints);
    row++;
    return this;
  }

  public @NotNull JPanel getPanel() {
    return panel;
  }

  private void add(@NotNull JComponent component, int column, int width, double weightY) {
    panel.add(component, constraints(column, width, weightY));
    row++;
  }

  private @NotNull GridBagConstraints constraints(int column, int width, double weightY) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = column;
    constraints.gridy = row;
    constraints.gridwidth = width;
    constraints.weightx = column + width == 2 ? 1 : 0;
    constraints.weighty = weightY;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(row == 0 ? JBUI.scale(pendingGap) : JBUI.scale(ROW_GAP + pendingGap), 0, 0, 0);
    if (column == 1 || width == 2) {
      pendingGap = 0;
    }
    return constraints;
  }
}
