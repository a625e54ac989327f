/*
 * Stand-in for the platform class com.intellij.psi.search.SearchSession, for running the plug-in
 * without the IDE: one search, shared by its collectors. The targets it is made for are not kept:
 * nothing asks for them.
 */
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * One search over one or more targets.
 */
public class SearchSession {

  public SearchSession(@NotNull PsiElement @NotNull ... targets) {
  }
}
