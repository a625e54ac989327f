/*
 * Stand-in for the platform interface com.intellij.psi.search.TodoItem, for running the plug-in
 * without the IDE: one TODO or FIXME found in a comment.
 */
package com.intellij.psi.search;

import com.intellij.openapi.util.TextRange;

import org.jetbrains.annotations.NotNull;

/**
 * A TODO item of a file.
 */
public interface TodoItem {

  /** From the keyword to the end of its line inside the comment. */
  @NotNull TextRange getTextRange();
}
