/*
 * Stand-in for the platform class com.intellij.ui.ColoredListCellRenderer, for running the plug-in
 * without the IDE. A list (or combo box) cell renderer that clears itself, takes the list's font
 * and selection colours and lets the subclass append the item's fragments.
 */
package com.intellij.ui;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A list cell renderer drawing coloured fragments. */
public abstract class ColoredListCellRenderer<T> extends SimpleColoredComponent implements ListCellRenderer<T> {

  @Override
  public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected,
                                                boolean hasFocus) {
    clear();
    setFont(list.getFont());
    setBackground(selected ? list.getSelectionBackground() : list.getBackground());
    setForeground(selected ? list.getSelectionForeground() : list.getForeground());
    customizeCellRenderer(list, value, index, selected, hasFocus);
    return this;
  }

  /** Appends the fragments and sets the icon of {@code value}; index is -1 for a combo box's own display. */
  protected abstract void customizeCellRenderer(@NotNull JList<? extends T> list, @Nullable T value, int index,
                                                boolean selected, boolean hasFocus);
}
