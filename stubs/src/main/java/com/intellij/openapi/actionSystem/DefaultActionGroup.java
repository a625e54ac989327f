/*
 * Stand-in for the platform class com.intellij.openapi.actionSystem.DefaultActionGroup, for running
 * the plug-in without the IDE. A group whose children are kept in the order they were added,
 * separators included.
 */
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A group holding a list of actions. */
public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> children = new ArrayList<>();

  public DefaultActionGroup() {
  }

  public DefaultActionGroup(@Nullable String text, boolean popup) {
    super(text, popup);
  }

  public final void add(@NotNull AnAction action) {
    children.add(action);
  }

  /** Adds the children of {@code group}, as they are now. */
  public final void addAll(@NotNull ActionGroup group) {
    children.addAll(List.of(group.getChildren(null)));
  }

  public final void addAll(@NotNull Collection<? extends AnAction> actions) {
    children.addAll(actions);
  }

  public final void addSeparator() {
    children.add(Separator.getInstance());
  }

  /** Adds a separator titled {@code title}. */
  public final void addSeparator(@Nullable String title) {
    children.add(new Separator(title));
  }

  public final void remove(@NotNull AnAction action) {
    children.remove(action);
  }

  public final int getChildrenCount() {
    return children.size();
  }

  @Override
  public AnAction @NotNull [] getChildren(@Nullable AnActionEvent e) {
    return children.toArray(new AnAction[0]);
  }
}
