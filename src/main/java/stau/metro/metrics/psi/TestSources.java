/*
 * Decides from the project's source roots whether code is test or production code: test code lies
 * under a test source root, production code under a source root that is no test root. Code under
 * neither (resources outside source roots, files outside the project content, elements without a
 * file) is neither. An element is placed by its file, or by its navigation element's file when it
 * has none of its own, as for light classes. The PsiFile forms answer the same as the element
 * forms, so package, module and project sums of one measure agree.
 */
package stau.metro.metrics.psi;

import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiUtilCore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test and production code as the project's source roots define it.
 */
public final class TestSources {

  private TestSources() {
  }

  /** Whether the element lies in a test source root. */
  public static boolean isTest(@NotNull PsiElement element) {
    VirtualFile file = fileOf(element);
    return file != null && index(element).isInTestSourceContent(file);
  }

  /** Whether the element lies in a source root that is no test source root. */
  public static boolean isProduction(@NotNull PsiElement element) {
    VirtualFile file = fileOf(element);
    if (file == null) {
      return false;
    }
    ProjectFileIndex index = index(element);
    return index.isInSourceContent(file) && !index.isInTestSourceContent(file);
  }

  /** Whether the file is test code; the same as {@link #isTest(PsiElement)}. */
  public static boolean isTestCode(@NotNull PsiFile file) {
    return isTest(file);
  }

  /** Whether the file is production code; the same as {@link #isProduction(PsiElement)}. */
  public static boolean isProductionCode(@NotNull PsiFile file) {
    return isProduction(file);
  }

  private static ProjectFileIndex index(PsiElement element) {
    return ProjectFileIndex.getInstance(element.getProject());
  }

  private static @Nullable VirtualFile fileOf(PsiElement element) {
    VirtualFile file = PsiUtilCore.getVirtualFile(element);
    if (file == null) {
      PsiElement navigation = element.getNavigationElement();
      if (navigation != null && navigation != element) {
        file = PsiUtilCore.getVirtualFile(navigation);
      }
    }
    return file;
  }
}
