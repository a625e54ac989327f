/*
 * Stand-in for the platform class com.intellij.ui.content.Content, for running the plug-in without
 * the IDE. One tab of a tool window: its component, tab title and tooltip, whether the user may
 * close it, user data and the Disposable disposed when it is removed.
 */
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolderBase;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A tab of a tool window. */
public class Content extends UserDataHolderBase {
  private final JComponent component;
  private String displayName;
  private String description;
  private boolean closeable = true;
  private Disposable disposer;
  ContentManager manager;

  Content(@NotNull JComponent component, @Nullable String displayName) {
    this.component = component;
    this.displayName = displayName == null ? "" : displayName;
  }

  public @NotNull JComponent getComponent() {
    return component;
  }

  public @NotNull String getDisplayName() {
    return displayName;
  }

  /** Renames the tab. */
  public void setDisplayName(@Nullable String displayName) {
    this.displayName = displayName == null ? "" : displayName;
    changed();
  }

  public @Nullable String getDescription() {
    return description;
  }

  /** Sets the tooltip of the tab. */
  public void setDescription(@Nullable String description) {
    this.description = description;
    changed();
  }

  public boolean isCloseable() {
    return closeable;
  }

  /** Whether the tab has a close button. */
  public void setCloseable(boolean closeable) {
    this.closeable = closeable;
    changed();
  }

  /** Disposed when the content is removed with disposal (e.g. closed). */
  public void setDisposer(@Nullable Disposable disposer) {
    this.disposer = disposer;
  }

  public @Nullable Disposable getDisposer() {
    return disposer;
  }

  private void changed() {
    if (manager != null) {
      manager.contentChanged(this);
    }
  }
}
