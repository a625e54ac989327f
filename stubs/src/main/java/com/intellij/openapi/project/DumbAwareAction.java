/*
 * Stand-in for the platform class com.intellij.openapi.project.DumbAwareAction, for running the
 * plug-in without the IDE. An action that may run while indexes are being built; create makes
 * one from a text and a function.
 */
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An action available in dumb mode. */
public abstract class DumbAwareAction extends AnAction implements DumbAware {

  protected DumbAwareAction() {
  }

  protected DumbAwareAction(@Nullable String text) {
    super(text);
  }

  protected DumbAwareAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    super(text, description, icon);
  }

  protected DumbAwareAction(@NotNull Supplier<String> text, @NotNull Supplier<String> description, @Nullable Icon icon) {
    super(text, description, icon);
  }

  /** An action titled {@code text} that runs {@code perform}. */
  public static @NotNull DumbAwareAction create(@Nullable String text, @NotNull Consumer<? super AnActionEvent> perform) {
    return new DumbAwareAction(text) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        perform.accept(e);
      }
    };
  }
}
