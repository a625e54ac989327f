/*
 * Stand-in for the platform class com.intellij.ui.ColoredTableCellRenderer, for running the plug-in
 * without the IDE. A table (or table header) cell renderer that clears itself, takes the table's
 * font and selection colours and lets the subclass append the cell's fragments.
 */
package com.intellij.ui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.Nullable;

/** A cell renderer drawing coloured fragments. */
public abstract class ColoredTableCellRenderer extends SimpleColoredComponent implements TableCellRenderer {

  @Override
  public Component getTableCellRendererComponent(JTable table, @Nullable Object value, boolean selected,
                                                       boolean hasFocus, int row, int column) {
    clear();
    setBorder(null);
    setFont(table.getFont());
    if (row < 0) {
      // A header cell: header colours and a line under and beside it.
      setBackground(UIManager.getColor("TableHeader.background"));
      setForeground(UIManager.getColor("TableHeader.foreground"));
      setBorder(UIManager.getBorder("TableHeader.cellBorder"));
    } else if (selected) {
      // A selected cell shows the selection colour, also where the renderer is otherwise transparent.
      setOpaque(true);
      setBackground(table.getSelectionBackground());
      setForeground(table.getSelectionForeground());
    } else {
      setBackground(table.getBackground());
      setForeground(table.getForeground());
    }
    if (hasFocus && row >= 0) {
      setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
    }
    customizeCellRenderer(table, value, selected, hasFocus, row, column);
    return this;
  }

  /** Appends the fragments and sets the icon of the cell at {@code row}, {@code column} (view indexes). */
  protected abstract void customizeCellRenderer(JTable table, @Nullable Object value, boolean selected,
                                                boolean hasFocus, int row, int column);
}
