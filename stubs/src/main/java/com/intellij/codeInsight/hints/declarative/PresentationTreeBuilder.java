/*
 * Stand-in for the platform's declarative PresentationTreeBuilder, for running the plug-in without
 * the IDE: builds the visible content of one hint (here only text).
 */
package com.intellij.codeInsight.hints.declarative;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a hint's presentation.
 */
public interface PresentationTreeBuilder {

  /** Appends {@code text}; {@code actionData} is what a click on it would do. */
  void text(@NotNull String text, @Nullable InlayActionData actionData);
}
