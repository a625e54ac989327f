/*
 * Stand-in for the platform class com.intellij.psi.search.SearchRequestCollector, for running the
 * plug-in without the IDE: collects word searches, queries and custom searches of one search
 * session, which PsiSearchHelper.processRequests then runs. Each take method returns what was
 * collected and empties that part.
 */
package com.intellij.psi.search;

import com.intellij.psi.PsiReference;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The requests of a search.
 */
public final class SearchRequestCollector {
  private final SearchSession session;
  private final List<PsiSearchRequest> wordRequests = new ArrayList<>();
  private final List<QuerySearchRequest> queryRequests = new ArrayList<>();
  private final List<Processor<Processor<? super PsiReference>>> customSearchActions = new ArrayList<>();

  public SearchRequestCollector(@NotNull SearchSession session) {
    this.session = session;
  }

  public @NotNull SearchSession getSearchSession() {
    return session;
  }

  /**
   * Searches the word, handing its occurrences to the processor.
   */
  public synchronized void searchWord(@NotNull String word, @NotNull SearchScope searchScope, short searchContext,
      boolean caseSensitive, @NotNull RequestResultProcessor processor) {
    wordRequests.add(new PsiSearchRequest(searchScope, word, searchContext, caseSensitive, processor));
  }

  /**
   * Adds a query of the same search session.
   */
  public synchronized void searchQuery(@NotNull QuerySearchRequest request) {
    if (request.collector.getSearchSession() != session) {
      throw new IllegalArgumentException("The query belongs to another search session");
    }
    queryRequests.add(request);
  }

  /**
   * Adds a search of its own, given the processor of references when it runs.
   */
  public synchronized void searchCustom(@NotNull Processor<Processor<? super PsiReference>> searchAction) {
    customSearchActions.add(searchAction);
  }

  public synchronized @NotNull List<QuerySearchRequest> takeQueryRequests() {
    List<QuerySearchRequest> taken = new ArrayList<>(queryRequests);
    queryRequests.clear();
    return taken;
  }

  public synchronized @NotNull List<PsiSearchRequest> takeSearchRequests() {
    List<PsiSearchRequest> taken = new ArrayList<>(wordRequests);
    wordRequests.clear();
    return taken;
  }

  public synchronized @NotNull List<Processor<Processor<? super PsiReference>>> takeCustomSearchActions() {
    List<Processor<Processor<? super PsiReference>>> taken = new ArrayList<>(customSearchActions);
    customSearchActions.clear();
    return taken;
  }

  @Override
  public synchronized String toString() {
    return "words " + wordRequests + ", queries " + queryRequests + ", custom " + customSearchActions.size();
  }
}
