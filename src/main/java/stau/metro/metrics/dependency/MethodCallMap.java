/*
 * Counts how often methods and other declarations are referenced across the project, split into
 * test and production call sites. Each call site becomes a long key built from a file index and an
 * offset, so sets of keys can be unioned without counting a site twice. Direct call sites of a
 * method are found in batches of up to MAX_BATCH same-named methods by one batched search and
 * cached in directPerMethod. callsOf then unions them with the totals of in-project super methods,
 * recursively, and caches the result in callsPerMethod. The public count methods only take the
 * size of one of the three sets.
 */
package stau.metro.metrics.dependency;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDocCommentBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReference;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiShortNamesCache;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.LanguageSupport;
import stau.metro.core.RunInput;
import stau.metro.metrics.psi.TestSources;

/**
 * Per-run memo of method call sites and their split into call sites in test sources and in
 * production sources.
 *
 * <p>Every call site of a method also counts as a call site of each in-project method it
 * overrides or implements, so a method's call count covers it and its supertype methods.
 *
 * <p>Every call site is counted once, identified by the file and the offset of the reference
 * within the file (a {@code long} key). Direct call sites of methods are searched in batches of
 * identically named methods.
 */
public class MethodCallMap {

  /**
   * The factory ignores the run context; each instance starts with empty caches.
   */
  public static final RunInput<MethodCallMap> INPUT = RunInput.of("MethodCallMap", context -> new MethodCallMap());

  /** The computed call facts of one declaration, split into test and production call sites. */
  private record Calls(Set<Long> all, Set<Long> test, Set<Long> product) {
  }

  /**
   * Totals that include super declarations; an entry is written only once its computation is
   * complete.
   */
  private final Map<SmartPsiElementPointer<? extends PsiElement>, Calls> callsPerMethod = new HashMap<>(1024);
  /**
   * Direct call sites only, without those of super declarations; for methods it is filled one
   * whole batch at a time.
   */
  private final Map<SmartPsiElementPointer<? extends PsiElement>, Calls> directPerMethod = new HashMap<>(1024);
  /** The most methods searched together in one batched reference search. */
  static final int MAX_BATCH = 32;
  /**
   * Gives each file an int index, assigned in first-seen order from 0, for the high bits of
   * call-site keys; it is concurrent because keyOf runs inside search processors.
   */
  private final Map<VirtualFile, Integer> fileIndices = new ConcurrentHashMap<>();
  private final AtomicInteger fileCount = new AtomicInteger();

  /**
   * Per-method mutable sets that are filled while a search runs and copied into an immutable Calls
   * afterwards.
   */
  private record Concurrent(Set<Long> all, Set<Long> test, Set<Long> product) {
  }

  /**
   * All call sites of {@code method} and of all its in-project supertype methods.
   */
  public int countCalls(PsiMethod method) {
    // For example, direct sites {a, b} and super-method sites {b, c} give 3, not 4, because b is
    // the same key.
    return callsOf(method).all().size();
  }

  /** Call sites of {@code method} and its supertype methods that occur in test sources. */
  public int countTestCalls(PsiMethod method) {
    return callsOf(method).test().size();
  }

  /** Call sites of {@code method} and its supertype methods that occur in production sources. */
  public int countProductCalls(PsiMethod method) {
    return callsOf(method).product().size();
  }

  /**
   * All call sites of {@code declaration}, merged with those of its in-project supertype
   * declarations given by {@code supers} (methods use {@code findSuperMethods()} instead).
   */
  public int countCalls(@NotNull PsiElement declaration,
                        @NotNull Function<PsiElement, List<? extends PsiElement>> supers) {
    return callsOf(declaration, supers).all().size();
  }

  /** Call sites of {@code declaration} and its supertypes that occur in test sources. */
  public int countTestCalls(@NotNull PsiElement declaration,
                            @NotNull Function<PsiElement, List<? extends PsiElement>> supers) {
    return callsOf(declaration, supers).test().size();
  }

  /** Call sites of {@code declaration} and its supertypes that occur in production sources. */
  public int countProductCalls(@NotNull PsiElement declaration,
                               @NotNull Function<PsiElement, List<? extends PsiElement>> supers) {
    return callsOf(declaration, supers).product().size();
  }

  /** The computed call facts of a declaration and its supertype declarations. */
  private Calls callsOf(PsiElement declaration,
                        Function<PsiElement, List<? extends PsiElement>> supers) {
    // Methods take the method path, which finds super methods itself and ignores supers.
    if (declaration instanceof PsiMethod) {
      return callsOf((PsiMethod) declaration);
    }
    // Non-method declarations: direct call sites from a reference search, merged with those of
    // the in-project supertype declarations.
    SmartPointerManager manager = SmartPointerManager.getInstance(declaration.getProject());
    SmartPsiElementPointer<PsiElement> pointer =
        manager.createSmartPsiElementPointer(declaration);
    // A cached total is reused. Otherwise the direct sites, cached separately, are merged with the
    // totals of each in-project super declaration, which are found by recursing with the same
    // supers function.
    Calls calls = callsPerMethod.get(pointer);
    if (calls == null) {
      Calls direct = directPerMethod.get(pointer);
      if (direct == null) {
        direct = searchDeclarationCalls(declaration);
        directPerMethod.put(pointer, direct);
      }
      calls = direct;
      for (PsiElement superDeclaration : supers.apply(declaration)) {
        // Super declarations outside the project, such as library ones, add nothing.
        if (declaration.getManager().isInProject(superDeclaration)) {
          calls = merge(calls, callsOf(superDeclaration, supers));
        }
      }
      callsPerMethod.put(pointer, calls);
    }
    return calls;
  }

  /** All references of {@code declaration} across the project sources, counted as direct calls of it. */
  private Calls searchDeclarationCalls(PsiElement declaration) {
    Set<Long> all = ConcurrentHashMap.newKeySet();
    Set<Long> test = ConcurrentHashMap.newKeySet();
    Set<Long> product = ConcurrentHashMap.newKeySet();
    ReferencesSearch.search(declaration, GlobalSearchScope.projectScope(declaration.getProject()))
        .forEach(reference -> {
          ProgressManager.checkCanceled();
          countCall(reference, all, test, product);
          return true;
        });
    // The copies keep the cached facts from changing after the search.
    return new Calls(Set.copyOf(all), Set.copyOf(test), Set.copyOf(product));
  }

  /** A fresh copy of the union of two call fact sets. */
  private static Calls merge(Calls own, Calls supers) {
    // The sets are copied so that neither input, which may be cached or immutable, is altered.
    Set<Long> all = new HashSet<>(own.all());
    Set<Long> test = new HashSet<>(own.test());
    Set<Long> product = new HashSet<>(own.product());
    all.addAll(supers.all());
    test.addAll(supers.test());
    product.addAll(supers.product());
    return new Calls(all, test, product);
  }

  /** The computed call facts of {@code method} and of all its supertype methods. */
  private Calls callsOf(PsiMethod method) {
    // A fresh visiting set for each top-level request tracks the methods on the current recursion
    // path.
    return callsOf(method, new HashSet<>());
  }

  private Calls callsOf(PsiMethod method, Set<PsiMethod> visiting) {
    SmartPointerManager manager = SmartPointerManager.getInstance(method.getProject());
    SmartPsiElementPointer<PsiMethod> pointer = manager.createSmartPsiElementPointer(method);
    Calls calls = callsPerMethod.get(pointer);
    if (calls == null) {
      // A method already being computed contributes its direct call sites only, so cycles
      // terminate; the completed result is cached.
      if (!visiting.add(method)) {
        // For example, if the super-method lookup from A leads back to A, the inner call returns
        // A's direct sites instead of recursing, and only the outer call caches A's total.
        return directCalls(method);
      }
      calls = calculateCalls(method, visiting);
      // Removed after the computation so that the same method reached again along another path is
      // not taken for a cycle.
      visiting.remove(method);
      callsPerMethod.put(pointer, calls);
    }
    return calls;
  }

  private Calls calculateCalls(PsiMethod method, Set<PsiMethod> visiting) {
    Calls direct = directCalls(method);
    // The sets stay null until the first in-project super method is met, so a method without one
    // allocates nothing.
    Set<Long> allCalls = null;
    Set<Long> testCalls = null;
    Set<Long> productCalls = null;
    // A call site of a method is a call site of each overridden or implemented method.
    for (PsiMethod superMethod : method.findSuperMethods()) {
      if (method.getManager().isInProject(superMethod)) {
        Calls supers = callsOf(superMethod, visiting);
        if (allCalls == null) {
          allCalls = new HashSet<>(direct.all());
          testCalls = new HashSet<>(direct.test());
          productCalls = new HashSet<>(direct.product());
        }
        allCalls.addAll(supers.all());
        testCalls.addAll(supers.test());
        productCalls.addAll(supers.product());
      }
    }
    // No in-project super method: reuse the direct call fact set.
    return allCalls == null ? direct : new Calls(allCalls, testCalls, productCalls);
  }

  /** The computed direct call sites of {@code method}. */
  private Calls directCalls(PsiMethod method) {
    SmartPointerManager manager = SmartPointerManager.getInstance(method.getProject());
    SmartPsiElementPointer<PsiMethod> pointer = manager.createSmartPsiElementPointer(method);
    Calls calls = directPerMethod.get(pointer);
    if (calls == null) {
      // Batch with not yet searched methods of identical name
      Set<PsiMethod> batch = new LinkedHashSet<>();
      // The requested method goes in first, so it is always searched even when the batch fills.
      batch.add(method);
      // — limited to the project scope.
      GlobalSearchScope scope = GlobalSearchScope.projectScope(method.getProject());
      PsiShortNamesCache names = PsiShortNamesCache.getInstance(method.getProject());
      // Every same-named method in project scope is a candidate. Those already in directPerMethod
      // are skipped so that no method is searched twice, and collection stops once 32 methods are
      // in the batch.
      for (PsiMethod otherMethod : names.getMethodsByName(method.getName(), scope)) {
        if (batch.size() >= MAX_BATCH) break;
        if (!directPerMethod.containsKey(manager.createSmartPsiElementPointer(otherMethod))) {
          batch.add(otherMethod);
        }
      }
      // Fills in the cache for the whole batch
      searchDirectCalls(batch);
      // The batch search stores an entry for every method of the batch, so this lookup finds the
      // requested one.
      calls = directPerMethod.get(pointer);
    }
    return calls;
  }

  /**
   * Finds and stores (in {@link #directPerMethod}) the (direct) call sites for each method.
   * References to all methods are found in one single search.
   */
  private void searchDirectCalls(Set<PsiMethod> methods) {
    // Each method gets its own consumer, which counts the references to it into its own sets.
    Project project = methods.iterator().next().getProject();
    // One processor per method, kept in batch order; all of them are handed to a single search.
    Map<PsiMethod, Processor<? super PsiReference>> consumers = new LinkedHashMap<>();
    Map<PsiMethod, Concurrent> sets = new HashMap<>();
    for (PsiMethod method : methods) {
      // ConcurrentHashMap key sets accept adds from whichever thread the search calls a processor
      // on.
      Concurrent concurrent = new Concurrent(
        ConcurrentHashMap.newKeySet(), ConcurrentHashMap.newKeySet(), ConcurrentHashMap.newKeySet());
      sets.put(method, concurrent);
      consumers.put(method, reference -> {
        // Check cancellation regularly — recommended for long-lasting processes.
        ProgressManager.checkCanceled();
        countCall(reference, concurrent.all(), concurrent.test(), concurrent.product());
        // Result: continue processing with next reference.
        return true;
      });
    }

    BatchedReferenceSearch.search(consumers, GlobalSearchScope.projectScope(project));

    // Search completed, caching with stable keys …
    SmartPointerManager manager = SmartPointerManager.getInstance(project);
    sets.forEach(
        (method, concurrent) -> directPerMethod.put(
            manager.createSmartPsiElementPointer(method),
            // … and immutable copies of the sets.
            new Calls(Set.copyOf(concurrent.all()), Set.copyOf(concurrent.test()), Set.copyOf(concurrent.product()))));
  }

  /**
   * Adds the key of the call site of the {@code reference} to {@code allCalls}, and also to
   * {@code testCalls} when it lies in test sources or to {@code productCalls} when it lies in
   * production sources. References in documentation comments or import statements, and those
   * that a {@link LanguageSupport} marks as names without a use, are no call sites.
   */
  private void countCall(
      PsiReference reference,
      Set<Long> allCalls, Set<Long> testCalls, Set<Long> productCalls) {
    PsiElement element = reference.getElement();
    // A reference inside Javadoc or an import statement names the method without calling it.
    if (PsiTreeUtil.getParentOfType(element, PsiDocCommentBase.class, PsiImportStatementBase.class) != null) {
      return;
    }
    for (LanguageSupport support : LanguageSupport.EXTENSION_POINT_NAME.getExtensionList()) {
      if (support.namesWithoutUsing(element)) {
        return;
      }
    }
    // Outside class owner files, only references within a class count.
    PsiFile file = element.getContainingFile();
    if (!(file instanceof PsiClassOwner) && PsiTreeUtil.getParentOfType(element, PsiClass.class) == null) {
      return;
    }
    // The key is added to a set, so a reference reported twice for the same declaration still
    // counts once.
    long key = keyOf(reference);
    allCalls.add(key);
    // A file that is neither test nor production adds its key to allCalls only, so the total can
    // exceed test plus production.
    if (TestSources.isTest(file)) {
      testCalls.add(key);
    } else if (TestSources.isProduction(file)) {
      productCalls.add(key);
    }
  }

  /** Key of a call site: file index in the high, reference offset in the low bits. */
  private long keyOf(PsiReference reference) {
    PsiElement element = reference.getElement();
    // References in files without a virtual file share the index -1.
    VirtualFile file = element.getContainingFile().getOriginalFile().getVirtualFile();
    // computeIfAbsent gives each file a single index even when it is first seen by two threads at
    // once.
    int fileIndex = file == null ? -1 : fileIndices.computeIfAbsent(file, f -> fileCount.getAndIncrement());
    // The offset is the element's start in the file plus the reference's start within the element,
    // so two references in one element get different keys.
    int offset = element.getTextRange().getStartOffset() + reference.getRangeInElement().getStartOffset();
    // For example, file index 3 and offset 120 give 3 × 2^32 + 120 = 12884902008; file index -1
    // sets all 32 high bits.
    return ((long) fileIndex << 32) | offset;
  }
}
