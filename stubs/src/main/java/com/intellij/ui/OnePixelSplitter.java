/*
 * Stand-in for the platform class com.intellij.ui.OnePixelSplitter, for running the plug-in without
 * the IDE. A JBSplitter with a thin divider.
 */
package com.intellij.ui;

import com.intellij.util.ui.JBUI;

/** A splitter with a one-pixel-wide bar. */
public class OnePixelSplitter extends JBSplitter {

  public OnePixelSplitter(boolean vertical, float proportion) {
    super(vertical, proportion);
    // One pixel is too thin to grab with the mouse in plain Swing, so the bar is a little wider.
    setDividerWidth(JBUI.scale(3));
  }
}
