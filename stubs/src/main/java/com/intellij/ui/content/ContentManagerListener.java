/*
 * Stand-in for the platform interface com.intellij.ui.content.ContentManagerListener, for running
 * the plug-in without the IDE. Hears contents being added to, removed from and selected in a
 * ContentManager.
 */
package com.intellij.ui.content;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

/** Listens to a content manager. */
public interface ContentManagerListener extends EventListener {
  /** After a content was added. */
  default void contentAdded(@NotNull ContentManagerEvent event) {
  }

  /** After a content was removed. */
  default void contentRemoved(@NotNull ContentManagerEvent event) {
  }

  /** After another content was selected. */
  default void selectionChanged(@NotNull ContentManagerEvent event) {
  }
}
