/*
 * Stand-in for the platform class com.intellij.openapi.actionSystem.Separator, for running the
 * plug-in without the IDE. A line between actions in a menu or toolbar, optionally titled.
 */
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A separator between actions. */
public final class Separator extends AnAction {
  private static final Separator INSTANCE = new Separator(null);
  private final String text;

  public Separator(@Nullable String text) {
    this.text = text;
  }

  /** The separator without title. */
  public static @NotNull Separator getInstance() {
    return INSTANCE;
  }

  /** The title shown on the line, or null. */
  public @Nullable String getText() {
    return text;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }
}
