/*
 * Stand-in for the platform class com.intellij.psi.search.searches.ReferencesSearch, for running the
 * plug-in without the IDE: finds the references to an element by searching its name as a word in
 * the files of the scope, narrowed to the element's use scope unless told to ignore it, and keeping
 * the references at the occurrences that point to the element. A constructor's references are the
 * class references of the "new" expressions that call it and the this(...) and super(...) calls of
 * its class and of the class' direct subclasses. searchOptimized puts the same word searches into a
 * collector instead of running them.
 */
package com.intellij.psi.search.searches;

import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ReferenceRange;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.QuerySearchRequest;
import com.intellij.psi.search.RequestResultProcessor;
import com.intellij.psi.search.SearchRequestCollector;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.SingleTargetRequestResultProcessor;
import com.intellij.util.AbstractQuery;
import com.intellij.util.Processor;
import com.intellij.util.Query;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Searches the references to an element.
 */
public final class ReferencesSearch {
  private static final short CONTEXT = PsiSearchHelper.IN_CODE | PsiSearchHelper.IN_COMMENTS;

  private ReferencesSearch() {
  }

  public static @NotNull Query<PsiReference> search(@NotNull PsiElement element, @NotNull SearchScope searchScope) {
    return search(element, searchScope, false);
  }

  /**
   * The references to the element in the scope.
   *
   * @param ignoreAccessScope whether to search beyond the element's use scope
   */
  public static @NotNull Query<PsiReference> search(@NotNull PsiElement element, @NotNull SearchScope searchScope,
      boolean ignoreAccessScope) {
    return new WordQuery(element, searchScope, ignoreAccessScope, null);
  }

  /**
   * Collects the search as a query request of the collector; running that query puts its word
   * searches into the request's own collector, whose occurrences reach the consumer.
   */
  public static void searchOptimized(@NotNull PsiElement element, @NotNull SearchScope searchScope, boolean ignoreAccessScope,
      @NotNull SearchRequestCollector collector, @NotNull Processor<? super PsiReference> consumer) {
    SearchRequestCollector nested = new SearchRequestCollector(collector.getSearchSession());
    collector.searchQuery(new QuerySearchRequest(new WordQuery(element, searchScope, ignoreAccessScope, nested),
        nested, false, consumer));
  }

  /**
   * The word under which references to the element appear, or null.
   */
  private static @Nullable String wordOf(PsiElement element) {
    return element instanceof PsiNamedElement named ? named.getName() : null;
  }

  /**
   * Passes on the class reference of a "new" expression that calls the constructor.
   */
  private static final class ConstructorCallProcessor extends RequestResultProcessor {
    private final PsiMethod constructor;

    ConstructorCallProcessor(PsiMethod constructor) {
      super(constructor);
      this.constructor = constructor;
    }

    @Override
    public boolean processTextOccurrence(@NotNull PsiElement element, int offsetInElement,
        @NotNull Processor<? super PsiReference> consumer) {
      if (!(element instanceof PsiJavaCodeReferenceElement reference)
          || !ReferenceRange.containsOffsetInElement(reference, offsetInElement)) {
        return true;
      }
      PsiElement parent = reference.getParent();
      PsiNewExpression creation = null;
      if (parent instanceof PsiNewExpression expression && expression.getClassReference() == reference) {
        creation = expression;
      }
      else if (parent instanceof PsiAnonymousClass anonymous && anonymous.getBaseClassReference() == reference
          && anonymous.getParent() instanceof PsiNewExpression expression) {
        creation = expression;
      }
      return creation == null
          || !constructor.getManager().areElementsEquivalent(creation.resolveConstructor(), constructor)
          || consumer.process(reference);
    }
  }

  /**
   * The word search for one element: run at once, or put into a collector.
   */
  private static final class WordQuery extends AbstractQuery<PsiReference> {
    private final PsiElement element;
    private final SearchScope scope;
    private final boolean ignoreAccessScope;
    private final @Nullable SearchRequestCollector collector;

    WordQuery(PsiElement element, SearchScope scope, boolean ignoreAccessScope, @Nullable SearchRequestCollector collector) {
      this.element = element;
      this.scope = scope;
      this.ignoreAccessScope = ignoreAccessScope;
      this.collector = collector;
    }

    @Override
    protected boolean processResults(@NotNull Processor<? super PsiReference> consumer) {
      SearchScope effective = ignoreAccessScope ? scope : scope.intersectWith(element.getUseScope());
      if (element instanceof PsiMethod method && method.isConstructor()) {
        PsiClass owner = method.getContainingClass();
        if (owner == null || owner.getName() == null) {
          return true;
        }
        List<PsiClass> subclasses = DirectClassInheritorsSearch.search(owner, effective, true).findAll().stream().toList();
        return search(owner.getName(), effective, new ConstructorCallProcessor(method), consumer)
            && search("this", effective.intersectWith(new LocalSearchScope(owner)), new SingleTargetRequestResultProcessor(method), consumer)
            && (subclasses.isEmpty() || search("super", effective.intersectWith(new LocalSearchScope(subclasses.toArray(PsiElement.EMPTY_ARRAY))),
                new SingleTargetRequestResultProcessor(method), consumer));
      }
      String word = wordOf(element);
      return word == null || word.isEmpty() || search(word, effective, new SingleTargetRequestResultProcessor(element), consumer);
    }

    /**
     * Searches the word now, or puts the search into the collector.
     */
    private boolean search(String word, SearchScope where, RequestResultProcessor processor, Processor<? super PsiReference> consumer) {
      if (collector != null) {
        collector.searchWord(word, where, CONTEXT, true, processor);
        return true;
      }
      return PsiSearchHelper.getInstance(element.getProject()).getWordIndex().processWord(word, where, CONTEXT, true,
          processor, consumer);
    }

    @Override
    public String toString() {
      return "references of " + element;
    }
  }
}
