/*
 * Stand-in for the platform class com.intellij.openapi.ui.popup.ListPopup, for running the plug-in
 * without the IDE. A titled popup menu of an action group's items. With speed search, typing
 * filters the items by their text (the pattern shows in the title, Backspace shortens it) and
 * selects the first that is left.
 */
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.util.ui.JBUI;

import java.awt.Component;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.MenuKeyListener;

import org.jetbrains.annotations.NotNull;

import standin.ActionMenus;

/** A popup list of actions. */
public final class ListPopup {
  private final JPopupMenu menu = new JPopupMenu();
  private final JLabel title = new JLabel();
  private final String titleText;
  private String filter = "";

  ListPopup(@NotNull String titleText, @NotNull ActionGroup group, @NotNull DataContext context, boolean speedSearch,
            boolean showDisabledActions) {
    this.titleText = titleText;
    ActionMenus.fill(menu, group, () -> context, !speedSearch);
    if (!showDisabledActions) {
      for (Component item : menu.getComponents()) {
        if (item instanceof JMenuItem menuItem && !menuItem.isEnabled()) {
          menu.remove(item);
        }
      }
    }
    title.setText(titleText);
    title.setFont(title.getFont().deriveFont(Font.BOLD));
    title.setBorder(JBUI.Borders.empty(4, 8));
    menu.insert(title, 0);
    if (speedSearch) {
      menu.addMenuKeyListener(new MenuKeyListener() {
        @Override
        public void menuKeyTyped(MenuKeyEvent e) {
          char c = e.getKeyChar();
          if (c >= ' ' && c != KeyEvent.VK_DELETE) {
            filter(filter + c);
            e.consume();
          }
        }

        @Override
        public void menuKeyPressed(MenuKeyEvent e) {
          if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE && !filter.isEmpty()) {
            filter(filter.substring(0, filter.length() - 1));
            e.consume();
          }
        }

        @Override
        public void menuKeyReleased(MenuKeyEvent e) {
        }
      });
    }
  }

  private void filter(@NotNull String filter) {
    this.filter = filter;
    title.setText(filter.isEmpty() ? titleText : titleText + ": " + filter);
    String pattern = filter.toLowerCase(Locale.ROOT);
    JMenuItem first = null;
    for (Component item : menu.getComponents()) {
      if (item == title) {
        continue;
      }
      boolean visible = item instanceof JMenuItem menuItem
          ? menuItem.getText() != null && menuItem.getText().toLowerCase(Locale.ROOT).contains(pattern)
          : filter.isEmpty();
      item.setVisible(visible);
      if (visible && first == null && item instanceof JMenuItem menuItem) {
        first = menuItem;
      }
    }
    menu.pack();
    if (first != null) {
      MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[] {menu, first});
    }
  }

  /** Shows the popup at the mouse pointer when it is over the context component, else at the component's corner. */
  public void showInBestPositionFor(@NotNull DataContext context) {
    Component component = context.getData(PlatformDataKeys.CONTEXT_COMPONENT);
    // When the data context gives no showing component, this stub returns without showing the
    // popup, unlike the platform, which still shows it in some other position.
    if (component == null || !component.isShowing()) {
      return;
    }
    Point at = new Point(0, 0);
    PointerInfo pointer = MouseInfo.getPointerInfo();
    if (pointer != null) {
      Point mouse = pointer.getLocation();
      SwingUtilities.convertPointFromScreen(mouse, component);
      if (component.contains(mouse)) {
        at = mouse;
      }
    }
    menu.show(component, at.x, at.y);
  }
}
