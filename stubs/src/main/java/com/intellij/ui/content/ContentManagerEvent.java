/*
 * Stand-in for the platform class com.intellij.ui.content.ContentManagerEvent, for running the
 * plug-in without the IDE. Which content was added, removed or selected, and at which index.
 */
package com.intellij.ui.content;

import java.util.EventObject;

import org.jetbrains.annotations.NotNull;

/** A change of a content manager. */
public class ContentManagerEvent extends EventObject {
  private final Content content;
  private final int index;

  public ContentManagerEvent(@NotNull Object source, @NotNull Content content, int index) {
    super(source);
    this.content = content;
    this.index = index;
  }

  public @NotNull Content getContent() {
    return content;
  }

  /** The index the content had (when removed) or has (when added or selected). */
  public int getIndex() {
    return index;
  }
}
