/*
 * Stand-in for the platform class com.intellij.ui.AutoScrollToSourceHandler, for running the plug-in
 * without the IDE. While the autoscroll mode is on, a settled selection change in the table (after
 * a short pause, so that holding an arrow key does not open every row) or a single left click on a
 * row opens the source of the selection.
 */
package com.intellij.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;

/** Opens the source of a table's selection as it changes. */
public abstract class AutoScrollToSourceHandler {
  private static final int DELAY_MS = 300;

  protected abstract boolean isAutoScrollMode();

  protected abstract void setAutoScrollMode(boolean state);

  /** Opens the source of {@code component}'s selection. */
  protected void scrollToSource(@NotNull Component component) {
  }

  /** Follows the selection and the clicks of {@code table}. */
  public void install(@NotNull JTable table) {
    Timer timer = new Timer(DELAY_MS, e -> {
      if (isAutoScrollMode() && table.isShowing() && table.getSelectedRowCount() > 0) {
        scrollToSource(table);
      }
    });
    timer.setRepeats(false);
    table.getSelectionModel().addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting()) {
        timer.restart();
      }
    });
    table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 1 && SwingUtilities.isLeftMouseButton(e) && isAutoScrollMode()
            && table.rowAtPoint(e.getPoint()) >= 0) {
          timer.stop();
          scrollToSource(table);
        }
      }
    });
  }
}
