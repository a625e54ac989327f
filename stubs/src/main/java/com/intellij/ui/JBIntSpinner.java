/*
 * Stand-in for the platform class com.intellij.ui.JBIntSpinner, for running the plug-in without the
 * IDE. A JSpinner over whole numbers between a minimum and a maximum.
 */
package com.intellij.ui;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/** A spinner for integers in a range. */
public class JBIntSpinner extends JSpinner {

  public JBIntSpinner(int value, int minValue, int maxValue) {
    super(new SpinnerNumberModel(value, minValue, maxValue, 1));
  }

  /** The current number. */
  public int getNumber() {
    return ((Number) getValue()).intValue();
  }

  /** Sets the number, kept within the spinner's range. */
  public void setNumber(int value) {
    SpinnerNumberModel model = (SpinnerNumberModel) getModel();
    int min = ((Number) model.getMinimum()).intValue();
    int max = ((Number) model.getMaximum()).intValue();
    setValue(Math.max(min, Math.min(max, value)));
  }
}
