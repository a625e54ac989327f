/*
 * Stand-in for the platform class com.intellij.ui.CollectionComboBoxModel, for running the plug-in
 * without the IDE. A combo box model over a copy of a list, with a starting selection.
 */
package com.intellij.ui;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A combo box model holding the items of a list. */
public class CollectionComboBoxModel<T> extends DefaultComboBoxModel<T> {

  /** The items of {@code items}, with {@code selection} selected (null selects nothing). */
  public CollectionComboBoxModel(@NotNull List<T> items, @Nullable T selection) {
    super();
    for (T item : items) {
      addElement(item);
    }
    setSelectedItem(selection);
  }
}
