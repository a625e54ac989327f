/*
 * Stand-in for the platform's declarative OwnBypassCollector, for running the plug-in without the
 * IDE: a collector that walks the file itself in a single call.
 */
package com.intellij.codeInsight.hints.declarative;

import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

/**
 * Collects all hints of a file in one call instead of being visited element by element.
 */
public interface OwnBypassCollector extends InlayHintsCollector {

  void collectHintsForFile(@NotNull PsiFile file, @NotNull InlayTreeSink sink);
}
