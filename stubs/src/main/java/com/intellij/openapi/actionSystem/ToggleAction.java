/*
 * Stand-in for the platform class com.intellij.openapi.actionSystem.ToggleAction, for running the
 * plug-in without the IDE. An action with an on/off state: its update shows the state (a pressed
 * toolbar button, a checked menu item), performing it flips the state.
 */
package com.intellij.openapi.actionSystem;

import java.util.function.Supplier;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An action that is switched on and off. */
public abstract class ToggleAction extends AnAction {

  protected ToggleAction() {
  }

  protected ToggleAction(@NotNull Supplier<String> text, @Nullable Icon icon) {
    super(text);
    getTemplatePresentation().setIcon(icon);
  }

  /** Whether the state is on. */
  public abstract boolean isSelected(@NotNull AnActionEvent e);

  /** Switches the state. */
  public abstract void setSelected(@NotNull AnActionEvent e, boolean state);

  @Override
  public final void actionPerformed(@NotNull AnActionEvent e) {
    boolean state = !isSelected(e);
    setSelected(e, state);
    e.getPresentation().setSelected(state);
  }

  /** Shows the current state in the presentation. */
  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setSelected(isSelected(e));
  }
}
