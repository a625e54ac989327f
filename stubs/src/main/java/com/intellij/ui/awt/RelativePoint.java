/*
 * Stand-in for the platform class com.intellij.ui.awt.RelativePoint, for running the plug-in without
 * the IDE. A point given in the coordinates of a component, convertible to screen coordinates.
 */
package com.intellij.ui.awt;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/** A point relative to a component. */
public class RelativePoint {
  private final Component component;
  private final Point point;

  public RelativePoint(@NotNull Component component, @NotNull Point point) {
    this.component = component;
    this.point = new Point(point);
  }

  /** Where the mouse event happened. */
  public RelativePoint(@NotNull MouseEvent event) {
    this(event.getComponent(), event.getPoint());
  }

  public @NotNull Component getComponent() {
    return component;
  }

  /** The point on the screen; the component must be showing. */
  public @NotNull Point getScreenPoint() {
    Point screen = new Point(point);
    SwingUtilities.convertPointToScreen(screen, component);
    return screen;
  }
}
