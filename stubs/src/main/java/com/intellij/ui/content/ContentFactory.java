/*
 * Stand-in for the platform class com.intellij.ui.content.ContentFactory, for running the plug-in
 * without the IDE. Creates tool window contents.
 */
package com.intellij.ui.content;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The factory of contents. */
public final class ContentFactory {
  private static final ContentFactory INSTANCE = new ContentFactory();

  private ContentFactory() {
  }

  public static @NotNull ContentFactory getInstance() {
    return INSTANCE;
  }

  /** A content showing {@code component} in a tab titled {@code displayName}. */
  public @NotNull Content createContent(@NotNull JComponent component, @Nullable String displayName, boolean isLockable) {
    return new Content(component, displayName);
  }
}
