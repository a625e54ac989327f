/*
 * Stand-in for the platform class com.intellij.openapi.actionSystem.AnActionEvent, for running the
 * plug-in without the IDE. One update or invocation of an action: the data context of the
 * component it came from and the presentation to adjust.
 */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The event of an action's update or performance. */
public class AnActionEvent {
  private final DataContext dataContext;
  private final Presentation presentation;

  public AnActionEvent(@NotNull DataContext dataContext, @NotNull Presentation presentation) {
    this.dataContext = dataContext;
    this.presentation = presentation;
  }

  /** An event for {@code action} with a fresh copy of its template presentation. */
  public static @NotNull AnActionEvent createEvent(@NotNull AnAction action, @NotNull DataContext dataContext) {
    return new AnActionEvent(dataContext, action.getTemplatePresentation().clone());
  }

  public @NotNull DataContext getDataContext() {
    return dataContext;
  }

  public <T> @Nullable T getData(@NotNull DataKey<T> key) {
    return dataContext.getData(key);
  }

  /** The project of the component the action came from, or null. */
  public @Nullable Project getProject() {
    return getData(CommonDataKeys.PROJECT);
  }

  public @NotNull Presentation getPresentation() {
    return presentation;
  }
}
