/*
 * Stand-in for the platform class com.intellij.openapi.actionSystem.ActionGroup, for running the
 * plug-in without the IDE. An action holding other actions; a popup group shows as a submenu
 * titled by its text, any other group puts its children in line with its siblings.
 */
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A group of actions. */
public abstract class ActionGroup extends AnAction {
  private boolean popup;

  protected ActionGroup() {
  }

  protected ActionGroup(@Nullable String text, boolean popup) {
    super(text);
    this.popup = popup;
  }

  /** The actions of the group, in order. */
  public abstract AnAction @NotNull [] getChildren(@Nullable AnActionEvent e);

  public boolean isPopup() {
    return popup;
  }

  public void setPopup(boolean popup) {
    this.popup = popup;
  }

  /** A group is shown, not performed. */
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }
}
