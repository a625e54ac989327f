/*
 * Stand-in for the platform class com.intellij.psi.search.PsiSearchRequest, for running the
 * plug-in without the IDE: a request to search a word in a scope and hand its occurrences to a
 * processor.
 */
package com.intellij.psi.search;

import org.jetbrains.annotations.NotNull;

/**
 * A word search collected by a SearchRequestCollector.
 */
public final class PsiSearchRequest {
  public final @NotNull SearchScope searchScope;
  public final @NotNull String word;
  public final short searchContext;
  public final boolean caseSensitive;
  public final @NotNull RequestResultProcessor processor;

  PsiSearchRequest(@NotNull SearchScope searchScope, @NotNull String word, short searchContext, boolean caseSensitive,
      @NotNull RequestResultProcessor processor) {
    this.searchScope = searchScope;
    this.word = word;
    this.searchContext = searchContext;
    this.caseSensitive = caseSensitive;
    this.processor = processor;
  }

  @Override
  public String toString() {
    return word + " in " + searchScope + " (" + processor + ")";
  }
}
