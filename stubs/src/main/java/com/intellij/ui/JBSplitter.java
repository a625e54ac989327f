/*
 * Stand-in for the platform class com.intellij.ui.JBSplitter, for running the plug-in without the
 * IDE. A JPanel holding a JSplitPane whose two components sit side by side or one above the other,
 * divided at a proportion of the size.
 */
package com.intellij.ui;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.jetbrains.annotations.Nullable;

/** Two components divided by a movable bar. */
public class JBSplitter extends JPanel {
  private final JSplitPane split;

  /** {@code vertical} puts the first component above the second; {@code proportion} is the first one's share. */
  public JBSplitter(boolean vertical, float proportion) {
    super(new BorderLayout());
    split = new JSplitPane(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT, true);
    split.setResizeWeight(proportion);
    split.setBorder(null);
    add(split, BorderLayout.CENTER);
    // The proportion can only be applied once the pane has a size: at its first one.
    split.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent event) {
        if (split.getWidth() > 0 && split.getHeight() > 0) {
          split.removeComponentListener(this);
          split.setDividerLocation(proportion);
        }
      }
    });
  }

  public void setFirstComponent(@Nullable JComponent component) {
    split.setLeftComponent(component);
  }

  public void setSecondComponent(@Nullable JComponent component) {
    split.setRightComponent(component);
  }

  /** The bar between the components, in pixels. */
  protected void setDividerWidth(int width) {
    split.setDividerSize(width);
  }
}
