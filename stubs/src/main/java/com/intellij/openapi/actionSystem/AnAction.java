/*
 * Stand-in for the platform class com.intellij.openapi.actionSystem.AnAction, for running the
 * plug-in without the IDE. An action shown in menus and toolbars: its template presentation,
 * its update (which adjusts a copy of that presentation for the place it is shown in) and what it
 * does; it may borrow the keyboard shortcuts of another action.
 */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.DumbAware;

import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An action the user can run. */
public abstract class AnAction {
  private final Presentation templatePresentation = new Presentation();
  private KeyStroke[] shortcuts = new KeyStroke[0];

  protected AnAction() {
  }

  protected AnAction(@Nullable String text) {
    templatePresentation.setText(text);
  }

  protected AnAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    templatePresentation.setText(text);
    templatePresentation.setDescription(description);
    templatePresentation.setIcon(icon);
  }

  protected AnAction(@NotNull Supplier<String> text) {
    templatePresentation.setText(text);
  }

  protected AnAction(@NotNull Supplier<String> text, @NotNull Supplier<String> description, @Nullable Icon icon) {
    templatePresentation.setText(text);
    templatePresentation.setDescription(description);
    templatePresentation.setIcon(icon);
  }

  /** The presentation every place starts from. */
  public final @NotNull Presentation getTemplatePresentation() {
    return templatePresentation;
  }

  public final @Nullable String getTemplateText() {
    return templatePresentation.getText();
  }

  /** Adjusts {@code e.getPresentation()} to the current state; enabled and visible by default. */
  public void update(@NotNull AnActionEvent e) {
  }

  /** Runs the action. */
  public abstract void actionPerformed(@NotNull AnActionEvent e);

  /** Where {@link #update} wants to run. */
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  /** Whether the action may run while indexes are being built. */
  public boolean isDumbAware() {
    return this instanceof DumbAware;
  }

  /** Takes over the keyboard shortcuts of {@code source}. */
  public final void copyShortcutFrom(@NotNull AnAction source) {
    shortcuts = source.shortcuts.clone();
  }

  /** The keyboard shortcuts of this action. */
  public final KeyStroke @NotNull [] getShortcuts() {
    return shortcuts.clone();
  }

  /** Gives the action keyboard shortcuts (the launcher's keymap does this for registered actions). */
  public final void setShortcuts(KeyStroke @NotNull ... shortcuts) {
    this.shortcuts = shortcuts.clone();
  }

  @Override
  public String toString() {
    String text = getTemplateText();
    return text != null ? text : getClass().getName();
  }
}
