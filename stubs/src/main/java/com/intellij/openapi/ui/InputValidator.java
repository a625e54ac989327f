/*
 * Stand-in for the platform interface com.intellij.openapi.ui.InputValidator, for running the
 * plug-in without the IDE. Decides whether the text typed into an input dialog is acceptable.
 */
package com.intellij.openapi.ui;

/** Checks the text of an input dialog. */
public interface InputValidator {
  /** Whether the text may be confirmed; OK is enabled only then. */
  boolean checkInput(String inputString);

  /** Whether the dialog may close with the text. */
  boolean canClose(String inputString);
}
