/*
 * The stand-in's class inheritance index, for running the plug-in without the IDE. It resolves the
 * supertypes of every class in the project's Java files once (named, nested, local and anonymous
 * classes; type parameters left out) and keeps, for each class, its direct subclasses and
 * implementations. The index is rebuilt when the PSI changes. Kotlin classes have no Java view in
 * kotlin-compiler, so they neither appear nor count as supertypes.
 */
package standin;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The direct inheritors of the project's classes.
 */
public final class ClassHierarchy {
  private final Project project;
  private long builtAt = -1;
  private Map<PsiClass, List<PsiClass>> direct = Map.of();

  public ClassHierarchy(@NotNull Project project) {
    this.project = project;
  }

  /**
   * The classes in the scope that extend or implement the class, directly or (deep) through others,
   * in breadth-first order.
   */
  public @NotNull List<PsiClass> inheritors(@NotNull PsiClass aClass, @NotNull SearchScope scope, boolean deep,
      boolean includeAnonymous) {
    Map<PsiClass, List<PsiClass>> index = index();
    Set<PsiClass> found = new LinkedHashSet<>();
    Set<PsiClass> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    Deque<PsiClass> queue = new ArrayDeque<>();
    queue.add(aClass);
    seen.add(aClass);
    while (!queue.isEmpty()) {
      ProgressManager.checkCanceled();
      for (PsiClass inheritor : index.getOrDefault(queue.poll(), List.of())) {
        if (!seen.add(inheritor)) {
          continue;
        }
        if ((includeAnonymous || !(inheritor instanceof PsiAnonymousClass)) && inScope(inheritor, scope)) {
          found.add(inheritor);
        }
        if (deep) {
          queue.add(inheritor);
        }
      }
    }
    return new ArrayList<>(found);
  }

  private static boolean inScope(PsiClass aClass, SearchScope scope) {
    if (scope instanceof LocalSearchScope local) {
      return local.containsRange(aClass.getContainingFile(), aClass.getTextRange());
    }
    VirtualFile file = aClass.getContainingFile() == null ? null : aClass.getContainingFile().getVirtualFile();
    return file != null && scope instanceof GlobalSearchScope global && global.contains(file);
  }

  private synchronized Map<PsiClass, List<PsiClass>> index() {
    long stamp = PsiModificationTracker.getInstance(project).getModificationCount();
    if (stamp != builtAt) {
      direct = build();
      builtAt = stamp;
    }
    return direct;
  }

  private Map<PsiClass, List<PsiClass>> build() {
    Map<PsiClass, List<PsiClass>> index = new IdentityHashMap<>();
    PsiManager manager = PsiManager.getInstance(project);
    for (VirtualFile file : ProjectModel.of(project).contentFiles()) {
      ProgressManager.checkCanceled();
      PsiFile psi = file.getFileType().isBinary() ? null : manager.findFile(file);
      if (!(psi instanceof PsiClassOwner)) {
        continue;
      }
      for (PsiClass aClass : PsiTreeUtil.findChildrenOfType(psi, PsiClass.class)) {
        if (aClass instanceof PsiTypeParameter) {
          continue;
        }
        List<PsiClass> supers = new ArrayList<>();
        if (aClass instanceof PsiAnonymousClass anonymous) {
          PsiClass base = anonymous.getBaseClassType().resolve();
          if (base != null) {
            supers.add(base);
          }
        }
        else {
          Collections.addAll(supers, aClass.getSupers());
        }
        for (PsiClass superClass : supers) {
          index.computeIfAbsent(superClass, s -> new ArrayList<>()).add(aClass);
        }
      }
    }
    return index;
  }
}
