/*
 * Stand-in for the platform class com.intellij.codeInsight.daemon.ProblemHighlightFilter, for
 * running the plug-in without the IDE. A file is processed in batch unless a filter registered
 * under com.intellij.problemHighlightFilter refuses it; the stand-in registers none itself.
 */
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * Decides which files are analysed.
 */
public abstract class ProblemHighlightFilter {
  public static final ExtensionPointName<ProblemHighlightFilter> EP_NAME =
      ExtensionPointName.create("com.intellij.problemHighlightFilter");

  /** Whether the file is highlighted in the editor. */
  public abstract boolean shouldHighlight(@NotNull PsiFile psiFile);

  /** Whether the file is processed by a batch analysis; by default as in the editor. */
  public boolean shouldProcessInBatch(@NotNull PsiFile psiFile) {
    return shouldHighlight(psiFile);
  }

  /**
   * Whether every registered filter lets a batch analysis process the file.
   */
  public static boolean shouldProcessFileInBatch(@NotNull PsiFile psiFile) {
    for (ProblemHighlightFilter filter : EP_NAME.getExtensionList()) {
      if (!filter.shouldProcessInBatch(psiFile)) {
        return false;
      }
    }
    return true;
  }
}
