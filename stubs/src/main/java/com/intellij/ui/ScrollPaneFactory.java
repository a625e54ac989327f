/*
 * Stand-in for the platform class com.intellij.ui.ScrollPaneFactory, for running the plug-in without
 * the IDE. Wraps a component in a JScrollPane, optionally without a border.
 */
package com.intellij.ui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;

/** Creates scroll panes. */
public final class ScrollPaneFactory {
  private ScrollPaneFactory() {
  }

  public static @NotNull JScrollPane createScrollPane(Component view) {
    return new JScrollPane(view);
  }

  /** A scroll pane around {@code view}; {@code withoutBorder} drops the pane's border. */
  public static @NotNull JScrollPane createScrollPane(Component view, boolean withoutBorder) {
    JScrollPane pane = new JScrollPane(view);
    if (withoutBorder) {
      pane.setBorder(BorderFactory.createEmptyBorder());
      pane.setViewportBorder(null);
    }
    return pane;
  }
}
