/*
 * Runs IntelliJ's optimized reference searches for several methods and merges their word searches
 * so that each shared word is scanned once. For each target, searchOptimized fills a per-target
 * collector, and its query requests are run at once. The nested requests they produce are split
 * two ways: mergeable word searches are grouped by word key, and the rest go into one shared
 * collector. Each group becomes one word search whose MultiTargetProcessor resolves occurrences
 * against every target whose scope covers the file. Forwarded word searches reach their query's
 * own consumer through RoutingProcessor, and a single processRequests call then runs everything.
 */
package stau.metro.metrics.dependency;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceService;
import com.intellij.psi.ReferenceRange;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.PsiSearchRequest;
import com.intellij.psi.search.QuerySearchRequest;
import com.intellij.psi.search.RequestResultProcessor;
import com.intellij.psi.search.SearchRequestCollector;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.SearchSession;
import com.intellij.psi.search.SingleTargetRequestResultProcessor;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Searches references to several methods in one pass: the word searches of their optimized
 * reference searches that use the plain single-target processor in a global scope are merged
 * per {@code (word, context, caseSensitive)} and run once over the union of their scopes.
 */
final class BatchedReferenceSearch {
  private BatchedReferenceSearch() {
  }

  static void search(@NotNull Map<PsiMethod, Processor<? super PsiReference>> consumers, @NotNull GlobalSearchScope scope) {
    // An empty map returns before a project is needed; otherwise the first target supplies the
    // project.
    if (consumers.isEmpty()) {
      return;
    }
    PsiMethod first = consumers.keySet().iterator().next();
    // One session spans all targets, so every collector, including the shared one, belongs to the
    // same search.
    SearchSession session = new SearchSession(consumers.keySet().toArray(PsiElement.EMPTY_ARRAY));
    SearchRequestCollector rest = new SearchRequestCollector(session);
    Map<WordKey, List<Entry>> merged = new LinkedHashMap<>();
    consumers.forEach((target, consumer) -> {
      // per-target collector
      SearchRequestCollector top = new SearchRequestCollector(session);
      ReferencesSearch.searchOptimized(target, scope, false, top, consumer);
      SingleTargetRequestResultProcessor processor = new SingleTargetRequestResultProcessor(target);
      for (QuerySearchRequest query : top.takeQueryRequests()) {
        // Running the query fills its nested collector, which the following lines drain.
        query.runQuery();
        Processor<? super PsiReference> queryConsumer = query.processor;
        SearchRequestCollector nested = query.collector;
        nested.takeQueryRequests().forEach(rest::searchQuery);
        // The custom action receives the query's consumer, not the processor handed over by
        // processRequests.
        nested.takeCustomSearchActions().forEach(action -> rest.searchCustom(p -> action.process(queryConsumer)));
        for (PsiSearchRequest request : nested.takeSearchRequests()) {
          SearchScope requestScope = request.searchScope;
          // Only requests with a global scope whose processor equals a single-target processor for
          // this target are merged. Any other processor has its own matching logic and stays a
          // separate search.
          if (requestScope instanceof GlobalSearchScope globalScope && request.processor.equals(processor)) {
            merged.computeIfAbsent(new WordKey(request.word, request.searchContext, request.caseSensitive), k -> new ArrayList<>())
              .add(new Entry(target, globalScope, queryConsumer));
          }
          else {
            rest.searchWord(request.word, request.searchScope, request.searchContext, request.caseSensitive,
                            new RoutingProcessor(request.processor, queryConsumer));
          }
        }
      }
    });
    // each merged word is searched once over the union of its targets' scopes
    merged.forEach((key, entries) -> {
      // Example: two targets with equal scopes and a third with a narrower scope give a union of
      // two distinct scopes.
      GlobalSearchScope unionScope = GlobalSearchScope.union(entries.stream().map(Entry::scope).distinct().toList());
      rest.searchWord(key.word(), unionScope, key.context(), key.caseSensitive(), new MultiTargetProcessor(entries));
    });
    // The processor given here accepts everything; merged and routed requests deliver references
    // to the original consumers instead.
    PsiSearchHelper.getInstance(first.getProject()).processRequests(rest, reference -> true);
  }

  private record WordKey(String word, short context, boolean caseSensitive) {
  }

  private record Entry(PsiMethod target, GlobalSearchScope scope, Processor<? super PsiReference> consumer) {
  }

  /**
   * Resolves each word occurrence like {@link SingleTargetRequestResultProcessor}, but only
   * against targets whose scope contains the occurrence's file.
   */
  private static final class MultiTargetProcessor extends RequestResultProcessor {
    private final List<Entry> entries;
    private final Map<VirtualFile, List<Entry>> liveByFile = new ConcurrentHashMap<>();

    MultiTargetProcessor(List<Entry> entries) {
      // The entries serve as this processor's equality objects.
      super(entries.toArray());
      this.entries = entries;
    }

    private List<Entry> live(VirtualFile file) {
      if (file == null) {
        return entries;
      }
      // Filtered once per file and kept in a concurrent map; without a file nothing can be
      // filtered, so every target is tried.
      return liveByFile.computeIfAbsent(file, f -> entries.stream().filter(e -> e.scope().contains(f)).toList());
    }

    @Override
    public boolean processTextOccurrence(@NotNull PsiElement element, int offsetInElement, @NotNull Processor<? super PsiReference> ignored) {
      List<Entry> live = live(PsiUtilCore.getVirtualFile(element));
      // No target's scope covers this file, so resolving its references would find nothing to
      // report.
      if (live.isEmpty()) {
        return true;
      }
      // The hint limits reference lookup to the occurrence's offset, and the range check below
      // drops references that do not cover it.
      List<PsiReference> refs = PsiReferenceService.getService().getReferences(element, new PsiReferenceService.Hints(null, offsetInElement));
      for (PsiReference ref : refs) {
        ProgressManager.checkCanceled();
        if (!ReferenceRange.containsOffsetInElement(ref, offsetInElement)) {
          continue;
        }
        for (Entry entry : live) {
          // A reference that resolves to several targets reaches each of their consumers, and
          // invalid targets are passed over. True is always returned, so every occurrence is
          // visited whatever the consumers return.
          if (entry.target().isValid() && ref.isReferenceTo(entry.target())) {
            entry.consumer().process(ref);
          }
        }
      }
      return true;
    }
  }

  /** Passes occurrences to the delegate processor with the query's consumer instead of the given one. */
  private static final class RoutingProcessor extends RequestResultProcessor {
    private final RequestResultProcessor delegate;
    private final Processor<? super PsiReference> consumer;

    RoutingProcessor(RequestResultProcessor delegate, Processor<? super PsiReference> consumer) {
      // The delegate and the consumer together define equality.
      super(delegate, consumer);
      this.delegate = delegate;
      this.consumer = consumer;
    }

    @Override
    public boolean processTextOccurrence(@NotNull PsiElement element, int offsetInElement, @NotNull Processor<? super PsiReference> ignored) {
      // Replaces the processor supplied by processRequests with the query's consumer.
      return delegate.processTextOccurrence(element, offsetInElement, consumer);
    }
  }

}
