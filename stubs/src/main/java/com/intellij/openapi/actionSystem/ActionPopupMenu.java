/*
 * Stand-in for the platform class com.intellij.openapi.actionSystem.ActionPopupMenu, for running the
 * plug-in without the IDE. A JPopupMenu whose items are rebuilt from the action group, with the
 * data context of the component it is shown on, each time it becomes visible.
 */
package com.intellij.openapi.actionSystem;

import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jetbrains.annotations.NotNull;

import standin.ActionMenus;
import standin.ComponentDataContext;

/** A popup menu of actions. */
public final class ActionPopupMenu {
  private final JPopupMenu menu = new JPopupMenu();

  ActionPopupMenu(@NotNull ActionGroup group) {
    menu.addPopupMenuListener(new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        ActionMenus.fill(menu, group, () -> new ComponentDataContext(menu.getInvoker()), true);
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });
  }

  /** The menu; show it with {@code show(component, x, y)}. */
  public @NotNull JPopupMenu getComponent() {
    return menu;
  }
}
