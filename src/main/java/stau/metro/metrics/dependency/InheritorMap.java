/*
 * Answers inheritance questions about classes during the metric run and remembers the answers.
 * getInheritors runs a deep project-scope inheritor search once per class and keeps only counted
 * classes: named, non-compiled, Java or language-support classes in traversed files.
 * getOverridingMethods builds on those lists, and hasDirectSubclass reads a cached list when one
 * exists and otherwise runs its own direct search. The inheritor cache is emptied whenever
 * getInheritors is asked about a class from a different file than the last one, while per-file
 * traversal answers are kept for the whole run.
 */
package stau.metro.metrics.dependency;

import com.intellij.analysis.AnalysisScope;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCompiledElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.impl.search.JavaOverridingMethodsSearcher;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.psi.search.searches.DirectClassInheritorsSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.LanguageSupport;
import stau.metro.core.RunContext;
import stau.metro.core.RunInput;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.FileInProgress;
import stau.metro.run.TraversedFiles;

/**
 * Per-run memo of {@link ClassInheritorsSearch} and {@link DirectClassInheritorsSearch} results
 * for the metric run.
 *
 * <p>When the classes asked about move to a new file, the cached inheritors are cleared.
 * Project-scope inheritor searches can be expensive; their results are filtered to counted
 * source classes and cached within the current file.
 */
public final class InheritorMap {

  /**
   * The run builds the instance from its RunContext through the private constructor.
   */
  public static final RunInput<InheritorMap> INPUT = RunInput.of("InheritorMap", InheritorMap::new);

  /**
   * The analysis scope of the run, used only to ask whether a class's file is traversed.
   */
  private final AnalysisScope scope;
  /**
   * Searches cover the whole project, so inheritors outside the analysed files are found first and
   * then dropped by isCounted.
   */
  private final GlobalSearchScope searchScope;
  /**
   * Holds only counted inheritors, possibly as an empty list, so a class with no counted
   * inheritors is still a cache hit.
   */
  private final Map<PsiClass, List<PsiClass>> inheritorsPerClass;
  private final Map<VirtualFile, Boolean> traversedPerFile;
  /**
   * Number of inheritor searches actually started, that is, getInheritors calls that missed the
   * cache.
   */
  private int searches;

  private final FileInProgress currentFile;

  private InheritorMap(@NotNull RunContext context) {
    inheritorsPerClass = new HashMap<>();
    traversedPerFile = new HashMap<>();
    currentFile = new FileInProgress();
    scope = context.getScope();
    searchScope = GlobalSearchScope.projectScope(context.getProject());
  }

  /**
   * All counted classes in the project that extend or implement the given class.
   */
  public @NotNull List<PsiClass> getInheritors(@NotNull PsiClass aClass) {
    PsiFile file = aClass.getNavigationElement().getContainingFile();
    // enter returns true when this file differs from the last one entered, so the lists for
    // classes of the previous file are dropped before the lookup.
    if (currentFile.enter(file)) {
      inheritorsPerClass.clear();
    }

    List<PsiClass> cached = inheritorsPerClass.get(aClass);
    if (cached != null) {
      return cached;
    }

    ProgressManager.checkCanceled();
    searches++;
    List<PsiClass> inheritors = new ArrayList<>();
    // The search is deep, so indirect inheritors are included, and anonymous classes are left out;
    // every class it returns is still filtered by isCounted.
    ClassInheritorsSearch.search(aClass, searchScope, true, true, false).forEach(inheritor -> {
      ProgressManager.checkCanceled();
      if (isCounted(inheritor)) {
        inheritors.add(inheritor);
      }
      // Returning true keeps the search going over all inheritors.
      return true;
    });
    inheritorsPerClass.put(aClass, inheritors);
    return inheritors;
  }

  /** Whether any counted class in the project directly extends or implements {@code aClass}. */
  public boolean hasDirectSubclass(@NotNull PsiClass aClass) {
    // A cached list holds deep inheritors, so each one is checked with isInheritor(aClass, false)
    // to find a direct one.
    List<PsiClass> cached = inheritorsPerClass.get(aClass);
    if (cached != null) {
      for (PsiClass inheritor : cached) {
        if (inheritor.isInheritor(aClass, false)) {
          return true;
        }
      }
      return false;
    }

    ProgressManager.checkCanceled();
    // The processor returns false at the first counted direct inheritor, which stops the search;
    // forEach then reports false, and the negation turns that into true. With no such inheritor
    // the search runs to the end and the result is false.
    return !DirectClassInheritorsSearch.search(aClass, searchScope, true).forEach(inheritor -> {
      ProgressManager.checkCanceled();
      return !isCounted(inheritor) || !inheritor.isInheritor(aClass, false);
    });
  }

  /**
   * The methods of all counted classes in the project that override {@code method}.
   */
  public @NotNull Set<PsiMethod> getOverridingMethods(@NotNull PsiMethod method) {
    PsiClass containingClass = method.getContainingClass();
    // A method with no containing class has no inheritors that could override it.
    if (containingClass == null) return Set.of();

    Set<PsiMethod> overridingMethods = new LinkedHashSet<>();
    for (PsiClass inheritor : getInheritors(containingClass)) {
      ProgressManager.checkCanceled();
      // The containing class of the match is checked again because it need not be the inheritor
      // itself. The set keeps a method once when several inheritors yield it, in the order first
      // found.
      PsiMethod found = JavaOverridingMethodsSearcher.findOverridingMethod(inheritor, method, containingClass);
      if (found != null && isCounted(found.getContainingClass())) {
        overridingMethods.add(found);
      }
    }
    return overridingMethods;
  }

  public int searches() {
    return searches;
  }

  private boolean isCounted(@Nullable PsiClass aClass) {
    // A null class, such as the containing class of a method that has none, is never counted.
    return aClass != null
        && !ClassTraits.isAnonymousOrLocal(aClass)
        && !(aClass instanceof PsiCompiledElement)
        && (aClass.getLanguage().isKindOf(JavaLanguage.INSTANCE) || isSupportClass(aClass))
        && isTraversed(aClass);
  }

  /**
   * {@code true} only for classes that the {@link LanguageSupport} of their file lists among its
   * graph classes.
   */
  public static boolean isSupportClass(@NotNull PsiClass aClass) {
    PsiFile file = aClass.getNavigationElement().getContainingFile();
    if (file == null) return false;
    LanguageSupport support = LanguageSupport.forFile(file);
    // A file that no LanguageSupport handles gives false.
    return support != null && support.graphClasses(file).contains(aClass);
  }

  /**
   * Shortcut for {@link stau.metro.run.TraversedFiles#isTraversed}
   * that caches the result per containing file.
   */
  private boolean isTraversed(@NotNull PsiClass aClass) {
    PsiFile file = aClass.getNavigationElement().getContainingFile();
    VirtualFile virtualFile = file == null ? null : file.getVirtualFile();
    if (virtualFile == null) {
      return false;
    }
    // The first class asked about in a file decides the answer for every class of that file. A
    // class whose file has no virtual file is never counted.
    return traversedPerFile.computeIfAbsent(virtualFile, f -> TraversedFiles.isTraversed(scope, aClass));
  }
}
