/*
 * Stand-in for the platform class com.intellij.psi.search.SingleTargetRequestResultProcessor, for
 * running the plug-in without the IDE: passes on the references at a word occurrence that point to
 * one target element.
 */
package com.intellij.psi.search;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceService;
import com.intellij.psi.ReferenceRange;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the references to one element at word occurrences.
 */
public final class SingleTargetRequestResultProcessor extends RequestResultProcessor {
  private final PsiElement target;

  public SingleTargetRequestResultProcessor(@NotNull PsiElement target) {
    super(target);
    this.target = target;
  }

  @Override
  public boolean processTextOccurrence(@NotNull PsiElement element, int offsetInElement,
      @NotNull Processor<? super PsiReference> consumer) {
    if (!target.isValid()) {
      return false;
    }
    for (PsiReference reference : PsiReferenceService.getService().getReferences(element,
        new PsiReferenceService.Hints(target, offsetInElement))) {
      ProgressManager.checkCanceled();
      if (ReferenceRange.containsOffsetInElement(reference, offsetInElement) && reference.isReferenceTo(target)
          && !consumer.process(reference)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return "SingleTarget: " + target;
  }
}
