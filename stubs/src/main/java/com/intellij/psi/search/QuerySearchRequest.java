/*
 * Stand-in for the platform class com.intellij.psi.search.QuerySearchRequest, for running the
 * plug-in without the IDE: a query to run within a search. Running it lets an optimized query put
 * its word searches into the request's own collector; references it finds directly go to the
 * request's processor.
 */
package com.intellij.psi.search;

import com.intellij.psi.PsiReference;
import com.intellij.util.Processor;
import com.intellij.util.Query;

import org.jetbrains.annotations.NotNull;

/**
 * A query collected by a SearchRequestCollector.
 */
public final class QuerySearchRequest {
  public final @NotNull Query<PsiReference> query;
  public final @NotNull SearchRequestCollector collector;
  public final @NotNull Processor<? super PsiReference> processor;

  public QuerySearchRequest(@NotNull Query<PsiReference> query, @NotNull SearchRequestCollector collector,
      boolean inReadAction, @NotNull Processor<? super PsiReference> processor) {
    this.query = query;
    this.collector = collector;
    this.processor = processor;
  }

  /**
   * Runs the query.
   *
   * @return false when the processor stopped it
   */
  public boolean runQuery() {
    return query.forEach(processor);
  }

  @Override
  public String toString() {
    return query + " -> " + collector;
  }
}
