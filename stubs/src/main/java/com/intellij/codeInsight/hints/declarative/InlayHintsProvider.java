/*
 * Stand-in for the platform's declarative InlayHintsProvider, for running the plug-in without the
 * IDE: the extension a language registers to put hints into an editor. standin.InlayHints asks it
 * for a collector and runs that collector over a file.
 */
package com.intellij.codeInsight.hints.declarative;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides the inlay hints of a file shown in an editor.
 */
public interface InlayHintsProvider {

  /** The collector for {@code file}, or {@code null} when the provider has no hints for it. */
  @Nullable
  InlayHintsCollector createCollector(@NotNull PsiFile file, @NotNull Editor editor);
}
