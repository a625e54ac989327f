/*
 * Stand-in for the platform class com.intellij.ui.TableSpeedSearch, for running the plug-in without
 * the IDE. Typing into a focused table collects a pattern (shown in a small popup above the table)
 * and selects the next cell whose text contains it, case-insensitively; Up and Down move between
 * matches, Backspace shortens the pattern, Escape, Enter or any other navigation key ends the search. Cell
 * renderers highlight the matched text through SpeedSearchUtil.
 */
package com.intellij.ui;

import com.intellij.util.PairFunction;
import com.intellij.util.ui.JBUI;

import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Speed search over the cells of a table. */
public class TableSpeedSearch {
  private static final String CLIENT_KEY = TableSpeedSearch.class.getName();
  private final JTable table;
  private final PairFunction<Object, ? super Cell, String> toString;
  private final JLabel label = new JLabel();
  private String pattern;
  private Popup popup;

  private TableSpeedSearch(@NotNull JTable table, @NotNull PairFunction<Object, ? super Cell, String> toString) {
    this.table = table;
    this.toString = toString;
    label.setOpaque(true);
    label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(JBColor.border()), JBUI.Borders.empty(2, 4)));
    table.putClientProperty(CLIENT_KEY, this);
    table.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        if (c >= ' ' && c != KeyEvent.VK_DELETE && (e.getModifiersEx() & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK | KeyEvent.META_DOWN_MASK)) == 0) {
          setPattern((pattern == null ? "" : pattern) + c, 0);
          e.consume();
        }
      }

      @Override
      public void keyPressed(KeyEvent e) {
        if (pattern == null) {
          return;
        }
        switch (e.getKeyCode()) {
          case KeyEvent.VK_BACK_SPACE -> {
            setPattern(pattern.length() > 1 ? pattern.substring(0, pattern.length() - 1) : null, 0);
            e.consume();
          }
          case KeyEvent.VK_ESCAPE -> {
            setPattern(null, 0);
            e.consume();
          }
          case KeyEvent.VK_DOWN -> {
            select(pattern, 1);
            e.consume();
          }
          case KeyEvent.VK_UP -> {
            select(pattern, -1);
            e.consume();
          }
          case KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_HOME, KeyEvent.VK_END, KeyEvent.VK_PAGE_UP,
               KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_TAB, KeyEvent.VK_ENTER -> setPattern(null, 0);
          default -> {
          }
        }
      }
    });
    table.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        setPattern(null, 0);
      }
    });
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        setPattern(null, 0);
      }
    });
  }

  /** Speed search over the cell values' toString texts. */
  public static @NotNull TableSpeedSearch installOn(@NotNull JTable table) {
    return installOn(table, (value, cell) -> value == null ? "" : value.toString());
  }

  /** Speed search over the texts {@code toString} gives for a cell's value and position. */
  public static @NotNull TableSpeedSearch installOn(@NotNull JTable table,
                                                    @NotNull PairFunction<Object, ? super Cell, String> toString) {
    return new TableSpeedSearch(table, toString);
  }

  /** The speed search installed on {@code component}, or null. */
  public static @Nullable TableSpeedSearch of(@NotNull JComponent component) {
    return component.getClientProperty(CLIENT_KEY) instanceof TableSpeedSearch search ? search : null;
  }

  /** The pattern typed so far, or null while no search is going on. */
  public @Nullable String getEnteredPrefix() {
    return pattern;
  }

  /** Where {@code pattern} is found in {@code text} (case-insensitively), or -1. */
  public static int indexOf(@NotNull String text, @NotNull String pattern) {
    return text.toLowerCase(Locale.ROOT).indexOf(pattern.toLowerCase(Locale.ROOT));
  }

  private void setPattern(@Nullable String pattern, int step) {
    this.pattern = pattern;
    if (pattern == null) {
      hidePopup();
    } else {
      boolean found = select(pattern, step);
      showPopup(pattern, found);
    }
    table.repaint();
  }

  /**
   * Selects the first matching cell from the lead cell on ({@code step} 0), or the next (1) or
   * previous (-1) one, wrapping around; returns false when no cell matches.
   */
  private boolean select(@NotNull String pattern, int step) {
    int rows = table.getRowCount();
    int columns = table.getColumnCount();
    int cells = rows * columns;
    if (cells == 0) {
      return false;
    }
    int row = Math.max(0, table.getSelectionModel().getLeadSelectionIndex());
    int column = Math.max(0, table.getColumnModel().getSelectionModel().getLeadSelectionIndex());
    int start = Math.min(row, rows - 1) * columns + Math.min(column, columns - 1);
    int direction = step < 0 ? -1 : 1;
    for (int i = step == 0 ? 0 : 1; i <= cells; i++) {
      int index = Math.floorMod(start + direction * i, cells);
      int r = index / columns;
      int c = index % columns;
      String text = toString.fun(table.getValueAt(r, c), new Cell(r, c));
      if (text != null && indexOf(text, pattern) >= 0) {
        table.changeSelection(r, c, false, false);
        return true;
      }
    }
    return false;
  }

  private void showPopup(@NotNull String text, boolean found) {
    hidePopup();
    if (!table.isShowing()) {
      return;
    }
    label.setText(text);
    label.setForeground(found ? table.getForeground() : JBColor.RED);
    label.setBackground(table.getBackground());
    Point at = table.getVisibleRect().getLocation();
    at.y -= label.getPreferredSize().height;
    SwingUtilities.convertPointToScreen(at, table);
    popup = PopupFactory.getSharedInstance().getPopup(table, label, at.x, at.y);
    popup.show();
  }

  private void hidePopup() {
    if (popup != null) {
      popup.hide();
      popup = null;
    }
  }
}
