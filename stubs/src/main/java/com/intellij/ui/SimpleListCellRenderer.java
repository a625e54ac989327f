/*
 * Stand-in for the platform class com.intellij.ui.SimpleListCellRenderer, for running the plug-in
 * without the IDE. A label as list (or combo box) cell renderer: it is reset to the list's colours
 * and then customised by the subclass for the item.
 */
package com.intellij.ui;

import com.intellij.ui.components.JBLabel;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.jetbrains.annotations.NotNull;

/** A list cell renderer that sets text (and icon) on a label. */
public abstract class SimpleListCellRenderer<T> extends JBLabel implements ListCellRenderer<T> {

  protected SimpleListCellRenderer() {
    setOpaque(true);
  }

  @Override
  public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected,
                                                boolean hasFocus) {
    setText("");
    setIcon(null);
    setFont(list.getFont());
    setBackground(selected ? list.getSelectionBackground() : list.getBackground());
    setForeground(selected ? list.getSelectionForeground() : list.getForeground());
    customize(list, value, index, selected, hasFocus);
    // A label with no text would be squashed to no height in the list.
    if (getText() == null || getText().isEmpty()) {
      setText(" ");
    }
    return this;
  }

  /** Sets text and icon for {@code value}; index is -1 for a combo box's own display. */
  public abstract void customize(@NotNull JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus);
}
