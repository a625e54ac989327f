/*
 * Lets languages other than Java take part in the metric core. Each registered support says which
 * files it handles and supplies per-metric measures, row contributions and dependency-graph data.
 * The static lookup skips Java files and returns the first registered support that accepts a file,
 * so registration order settles any overlap. Most hooks have neutral defaults, and several return
 * null to leave the core's own Java handling in place.
 */
package stau.metro.core;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.SearchScope;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Everything the core needs from a language other than Java. */
public interface LanguageSupport {

  /**
   * Key under which language supports are registered; forFile walks its extension list in the
   * order the platform returns it.
   */
  ExtensionPointName<LanguageSupport> EXTENSION_POINT_NAME =
      ExtensionPointName.create("stau.metro.languageSupport");

  /** The language support for {@code file}, or {@code null} for Java files and unhandled files. */
  static @Nullable LanguageSupport forFile(@NotNull PsiFile file) {
    // Java files never get a support, even if some extension would claim them, so they always go
    // through the core's own Java handling.
    if (file instanceof PsiJavaFile) {
      return null;
    }
    // The first support whose handles() returns true wins, and later supports are never asked
    // about that file.
    for (LanguageSupport support : EXTENSION_POINT_NAME.getExtensionList()) {
      if (support.handles(file)) {
        return support;
      }
    }
    // This is the same null as for Java files, so the result alone cannot tell an unhandled file
    // from a Java one.
    return null;
  }

  /** Cheap pre-check whether this support may handle {@code file}. */
  default boolean mayHandle(@NotNull VirtualFile file) {
    // The default answers true, so this pre-check filters nothing unless a support overrides it.
    return true;
  }

  /** Whether this language handles the file. */
  boolean handles(@NotNull PsiFile file);

  /** The language's measure for {@code metric}, or {@code null} if it has none. */
  @Nullable LanguageMeasure measure(@NotNull Metric metric);

  /** The row contribution for {@code metric}, or {@code null} if there is none. */
  @Nullable RowContribution rowContribution(@NotNull Metric metric);

  /** Reports the dependency nodes and edges the language finds in {@code file}. */
  default void collectDependencies(@NotNull PsiFile file, @NotNull DependencySink sink) {}

  /** The dependency graph node {@code aClass} stands for; by default the class itself. */
  default @NotNull PsiClass dependencyNodeOf(@NotNull PsiClass aClass) {
    return aClass;
  }

  /** The classes of {@code file} that take part in the dependency graph. */
  default @NotNull List<PsiClass> graphClasses(@NotNull PsiFile file) {
    return List.of();
  }

  /** Whether {@code element} names things without using them. */
  default boolean namesWithoutUsing(@NotNull PsiElement element) {
    return false;
  }

  /**
   * Whether {@code method} writes state; {@code null} leaves the decision to the core's Java
   * handling.
   */
  default @Nullable Boolean isWritten(@NotNull PsiMethod method) {
    // Null here is not the same as false: it means no decision, while false means the method does
    // not write state.
    return null;
  }

  /** The members that are attributes of {@code aClass}; {@code null} keeps the Java counting. */
  default @Nullable List<PsiMember> attributes(@NotNull PsiClass aClass) {
    return null;
  }

  /** Whether the file also has a Java view to be analysed. */
  default boolean hasJavaView(@NotNull PsiFile file) {
    return true;
  }

  /** A note on how this language measures the metric, or {@code null} where nothing needs saying. */
  default @Nullable String helpNote(@NotNull Metric metric) {
    return null;
  }

  /** The files within {@code scope} that this support could not analyse. */
  default @NotNull Collection<VirtualFile> unanalysedFiles(
      @NotNull Project project, @NotNull SearchScope scope) {
    return List.of();
  }

  /** Whether {@code file} is measured even though it is not analysed. */
  default boolean measuresUnanalysed(@NotNull PsiFile file) {
    return false;
  }
}
