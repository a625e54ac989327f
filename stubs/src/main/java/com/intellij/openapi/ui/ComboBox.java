/*
 * Stand-in for the platform class com.intellij.openapi.ui.ComboBox, for running the plug-in without
 * the IDE. A JComboBox with typed access to the selected item.
 */
package com.intellij.openapi.ui;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A combo box. */
public class ComboBox<E> extends JComboBox<E> {

  public ComboBox(E @NotNull [] items) {
    super(items);
  }

  public ComboBox(@NotNull ComboBoxModel<E> model) {
    super(model);
  }

  /** The selected item, or null. */
  @SuppressWarnings("unchecked")
  public @Nullable E getItem() {
    return (E) getSelectedItem();
  }

  /** Selects {@code item}. */
  public void setItem(@Nullable E item) {
    setSelectedItem(item);
  }
}
