/*
 * Stand-in for the platform interface com.intellij.ide.CopyProvider, for running the plug-in without
 * the IDE. What the copy action ($Copy) calls to copy the selection of the focused component.
 */
package com.intellij.ide;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.DataContext;

import org.jetbrains.annotations.NotNull;

/** Copies a component's selection. */
public interface CopyProvider {
  void performCopy(@NotNull DataContext dataContext);

  boolean isCopyEnabled(@NotNull DataContext dataContext);

  boolean isCopyVisible(@NotNull DataContext dataContext);

  /** Where isCopyEnabled and isCopyVisible may be called. */
  default @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }
}
