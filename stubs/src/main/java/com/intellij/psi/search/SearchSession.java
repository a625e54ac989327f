/*
 * Stand-in for the platform class com.intellij.psi.search.SearchSession, for running the plug-in
 * without the IDE: the targets one search is run for; the collectors of one search share it.
 */
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * One search over one or more targets.
 */
public class SearchSession {
  private final List<PsiElement> targets;

  public SearchSession(@NotNull PsiElement @NotNull ... targets) {
    this.targets = List.of(targets);
  }

  public @NotNull List<PsiElement> getTargetElements() {
    return targets;
  }
}
