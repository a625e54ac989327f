/*
 * Stand-in for the platform class com.intellij.psi.search.PsiSearchHelper, for running the plug-in
 * without the IDE: runs the requests a SearchRequestCollector gathered. Queries run first and their
 * own collectors are processed with the query's processor; custom searches get the given
 * processor; word searches read the files the stand-in's word index names for the word.
 */
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiReference;
import com.intellij.util.Processor;

import org.jetbrains.annotations.NotNull;

import standin.WordIndex;

/**
 * Runs text-based searches of a project.
 */
public class PsiSearchHelper {
  /** Search context: code outside comments. */
  public static final short IN_CODE = 1;
  /** Search context: comments. */
  public static final short IN_COMMENTS = 2;

  private final WordIndex words;

  public PsiSearchHelper(@NotNull Project project) {
    this.words = new WordIndex(project);
  }

  public static @NotNull PsiSearchHelper getInstance(@NotNull Project project) {
    return project.getService(PsiSearchHelper.class);
  }

  /** The project's word index. */
  public @NotNull WordIndex getWordIndex() {
    return words;
  }

  /**
   * Runs every collected request until none is left.
   *
   * @return false when a processor stopped the search
   */
  public boolean processRequests(@NotNull SearchRequestCollector collector, @NotNull Processor<? super PsiReference> processor) {
    while (true) {
      var queries = collector.takeQueryRequests();
      var customs = collector.takeCustomSearchActions();
      var requests = collector.takeSearchRequests();
      if (queries.isEmpty() && customs.isEmpty() && requests.isEmpty()) {
        return true;
      }
      for (QuerySearchRequest query : queries) {
        if (!query.runQuery() || !processRequests(query.collector, query.processor)) {
          return false;
        }
      }
      for (Processor<Processor<? super PsiReference>> custom : customs) {
        if (!custom.process(processor)) {
          return false;
        }
      }
      for (PsiSearchRequest request : requests) {
        if (!words.processWord(request.word, request.searchScope, request.searchContext, request.caseSensitive,
            request.processor, processor)) {
          return false;
        }
      }
    }
  }
}
