/*
 * Answers, once per class and run, whether non-test code references a class from another package
 * or from another module. Both answers come from one ReferencesSearch, which stops as soon as the
 * fact asked for is true. The other fact is recorded only when the search finished or when it was
 * already found true. A null field in Usage means unknown, so a later query for it searches again.
 */
package stau.metro.metrics.dependency;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDocCommentBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.TestOnly;

import stau.metro.core.LanguageSupport;
import stau.metro.core.RunInput;
import stau.metro.metrics.psi.ElementLocation;
import stau.metro.metrics.psi.TestSources;

/**
 * Caches per run whether a class is referenced outside its package or module, so the
 * reference search runs once per class.
 */
public class ClassReferenceCache {
  /**
   * Each run gets a fresh, empty cache from this factory.
   */
  public static final RunInput<ClassReferenceCache> INPUT = RunInput.of("ClassReferenceCache", context -> new ClassReferenceCache());

  private final Map<SmartPsiElementPointer<PsiClass>, Usage> usages = new HashMap<>(256);
  private final AtomicInteger referencesProcessed = new AtomicInteger();

  public boolean isUsedOutsideItsPackage(PsiClass aClass) {
    Usage usage = usageOf(aClass);
    // After search this field is never null, because the package search either completes or stops
    // with the answer true.
    if (usage.outsideItsPackage == null) search(aClass, usage, true);
    return usage.outsideItsPackage;
  }

  public boolean isUsedOutsideItsModule(PsiClass aClass) {
    Usage usage = usageOf(aClass);
    if (usage.outsideItsModule == null) search(aClass, usage, false);
    return usage.outsideItsModule;
  }

  private Usage usageOf(PsiClass aClass) {
    SmartPointerManager manager = SmartPointerManager.getInstance(aClass.getProject());
    return usages.computeIfAbsent(manager.createSmartPsiElementPointer(aClass), __ -> new Usage());
  }

  private void search(PsiClass aClass, Usage usage, boolean forPackage) {
    String packageName = ElementLocation.packageNameOf(aClass);
    String moduleName = ElementLocation.moduleNameOf(aClass);
    AtomicBoolean outsidePackage = new AtomicBoolean();
    AtomicBoolean outsideModule = new AtomicBoolean();
    boolean complete = ReferencesSearch.search(aClass, aClass.getUseScope(), false).forEach(reference -> {
      ProgressManager.checkCanceled();
      // Counts every reference visited, including filtered ones, for tests.
      referencesProcessed.incrementAndGet();
      PsiElement element = reference.getElement();
      PsiFile file = element.getContainingFile();
      // Test files, doc comments, imports and references that a LanguageSupport reports through
      // namesWithoutUsing are skipped before any location check.
      if (file == null || TestSources.isTest(file)) return true;
      if (PsiTreeUtil.getParentOfType(element, PsiDocCommentBase.class, PsiImportStatementBase.class) != null) return true;
      for (LanguageSupport support : LanguageSupport.EXTENSION_POINT_NAME.getExtensionList()) {
        if (support.namesWithoutUsing(element)) return true;
      }
      // A file that is not a class owner has no package name to compare, so it never marks an
      // outside-package use.
      if (file instanceof PsiClassOwner owner && !packageName.equals(owner.getPackageName())) {
        outsidePackage.set(true);
      }
      if (!moduleName.equals(ElementLocation.moduleNameOf(file))) {
        outsideModule.set(true);
      }
      // Returning false ends the search once the fact asked for is true.
      return !(forPackage ? outsidePackage : outsideModule).get();
    });
    // An incomplete search proves only the facts it found true. Example: a package query stopped
    // by a reference from another package in the same module leaves outsideItsModule null.
    if (complete || outsidePackage.get()) usage.outsideItsPackage = outsidePackage.get();
    if (complete || outsideModule.get()) usage.outsideItsModule = outsideModule.get();
  }

  @TestOnly
  int referencesProcessed() {
    return referencesProcessed.get();
  }

  private static final class Usage {
    /**
     * Null until known; once set, the value is not recomputed for the run.
     */
    private Boolean outsideItsPackage;
    private Boolean outsideItsModule;
  }
}
