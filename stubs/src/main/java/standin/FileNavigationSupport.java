/*
 * Stand-in part of the IDE host, for running the plug-in without the IDE: the application's
 * PsiNavigationSupport (the jar has only the abstract class). A PSI element is navigated to as an
 * OpenFileDescriptor of its file at its text offset. The host registers it as the service of
 * com.intellij.ide.util.PsiNavigationSupport.
 */
package standin;

import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Navigation to PSI elements through their files. */
public final class FileNavigationSupport extends PsiNavigationSupport {

  @Override
  public @Nullable Navigatable getDescriptor(@NotNull PsiElement element) {
    VirtualFile file = PsiUtilCore.getVirtualFile(element);
    if (file == null || !element.isValid()) {
      return null;
    }
    return new OpenFileDescriptor(element.getProject(), file, element.getTextOffset());
  }

  @Override
  public @NotNull Navigatable createNavigatable(@NotNull Project project, @NotNull VirtualFile file, int offset) {
    return new OpenFileDescriptor(project, file, offset);
  }

  @Override
  public boolean canNavigate(@Nullable PsiElement element) {
    return element != null && getDescriptor(element) != null;
  }

  /** The stand-in has no project view to show a directory in; nothing happens. */
  @Override
  public void navigateToDirectory(@NotNull PsiDirectory directory, boolean requestFocus) {
  }
}
