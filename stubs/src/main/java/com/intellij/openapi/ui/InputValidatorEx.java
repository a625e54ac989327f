/*
 * Stand-in for the platform interface com.intellij.openapi.ui.InputValidatorEx, for running the
 * plug-in without the IDE. An input validator that explains why a text is refused.
 */
package com.intellij.openapi.ui;

import org.jetbrains.annotations.Nullable;

/** An input validator with an error text. */
public interface InputValidatorEx extends InputValidator {
  /** Why {@code inputString} is refused, or null when it is acceptable. */
  @Nullable String getErrorText(String inputString);

  @Override
  default boolean checkInput(String inputString) {
    return getErrorText(inputString) == null;
  }

  @Override
  default boolean canClose(String inputString) {
    return checkInput(inputString);
  }
}
