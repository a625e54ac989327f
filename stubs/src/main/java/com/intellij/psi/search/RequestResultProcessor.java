/*
 * Stand-in for the platform class com.intellij.psi.search.RequestResultProcessor, for running the
 * plug-in without the IDE: turns a word occurrence found by a word search into references. Two
 * processors are equal when they are of the same class and were given equal equality objects.
 */
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.Processor;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Processes the occurrences of a searched word.
 */
public abstract class RequestResultProcessor {
  private final Object[] equality;

  protected RequestResultProcessor(Object @NotNull ... equality) {
    this.equality = equality.clone();
  }

  /**
   * Handles the occurrence at the offset inside the element, passing references to the consumer.
   *
   * @return false to stop the search
   */
  public abstract boolean processTextOccurrence(@NotNull PsiElement element, int offsetInElement,
      @NotNull Processor<? super PsiReference> consumer);

  @Override
  public boolean equals(Object other) {
    return other != null && other.getClass() == getClass() && Arrays.equals(equality, ((RequestResultProcessor) other).equality);
  }

  @Override
  public int hashCode() {
    return getClass().hashCode() * 31 + Arrays.hashCode(equality);
  }
}
