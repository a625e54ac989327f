/*
 * Stand-in for the platform class com.intellij.ui.components.JBTabbedPane, for running the plug-in
 * without the IDE. A plain JTabbedPane.
 */
package com.intellij.ui.components;

import javax.swing.JTabbedPane;

/** A tabbed pane. */
public class JBTabbedPane extends JTabbedPane {
  public JBTabbedPane() {
    super();
  }
}
