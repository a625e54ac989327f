/*
 * Stand-in for the platform class com.intellij.ui.PopupHandler, for running the plug-in without the
 * IDE. A mouse listener that asks for a popup menu when the platform's popup trigger happens
 * (press on Linux and macOS, release on Windows), once per click.
 */
package com.intellij.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** Shows a popup menu on the popup trigger. */
public abstract class PopupHandler extends MouseAdapter {
  private boolean shown;

  /** Shows the popup at {@code x}, {@code y} in {@code component}'s coordinates. */
  public abstract void invokePopup(Component component, int x, int y);

  @Override
  public void mousePressed(MouseEvent e) {
    shown = false;
    trigger(e);
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    trigger(e);
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    trigger(e);
  }

  private void trigger(MouseEvent e) {
    if (e.isPopupTrigger() && !shown && !e.isConsumed()) {
      shown = true;
      invokePopup(e.getComponent(), e.getX(), e.getY());
      e.consume();
    }
  }
}
