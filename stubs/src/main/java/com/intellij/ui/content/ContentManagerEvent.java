/*
 * Stand-in for the platform class com.intellij.ui.content.ContentManagerEvent, for running the
 * plug-in without the IDE. Which content was added, removed or selected.
 */
package com.intellij.ui.content;

import java.util.EventObject;

import org.jetbrains.annotations.NotNull;

/** A change of a content manager. */
public class ContentManagerEvent extends EventObject {
  private final Content content;

  public ContentManagerEvent(@NotNull Object source, @NotNull Content content) {
    super(source);
    this.content = content;
  }

  public @NotNull Content getContent() {
    return content;
  }
}
