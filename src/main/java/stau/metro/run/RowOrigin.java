/*
 * Resolves where a PSI element or a virtual file sits in a project into plain strings: the file's
 * URL, the owning module's name, the source root as shown, and the file's path below that root.
 * The element overload falls back to the navigation element when the element itself has no file,
 * then hands over to the file overload. The file overload does every lookup through the project's
 * file index, and shownRoot turns the source root into its label.
 */
package stau.metro.run;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The origin of one unit row: the file the unit lives in, the module that owns it and the
 * source root it sits in.
 *
 * @param file       the unit's file
 * @param module     the module that owns it, {@code null} when the file belongs to none
 * @param sourceRoot the source root it sits in, shown by its path inside its content root or
 *                   by its name, {@code null} out of all of them
 * @param path       its path as it is shown
 */
public record RowOrigin(@NotNull String file, @Nullable String module, @Nullable String sourceRoot, @NotNull String path) {

    /** Where the element lives, {@code null} when it has no file behind it. */
    public static @Nullable RowOrigin of(@NotNull PsiElement element) {
        VirtualFile file = PsiUtilCore.getVirtualFile(element);
        if (file == null) {
            PsiElement navigation = element.getNavigationElement();
            // The navigation element is tried only when it is a different element, since asking
            // the same one again would give the same null.
            if (navigation != null && navigation != element) {
                file = PsiUtilCore.getVirtualFile(navigation);
            }
        }
        return file == null ? null : of(element.getProject(), file);
    }

    /** Where the file lives. */
    public static @NotNull RowOrigin of(@NotNull Project project, @NotNull VirtualFile file) {
        ProjectFileIndex index = ProjectFileIndex.getInstance(project);
        com.intellij.openapi.module.Module module = index.getModuleForFile(file);
        VirtualFile root = index.getSourceRootForFile(file);
        // A null or empty relative path falls back below to the file's presentable URL, so path is
        // never null.
        String path = root == null ? null : VfsUtilCore.getRelativePath(file, root);
        return new RowOrigin(
                file.getUrl(),
                module == null ? null : module.getName(),
                root == null ? null : shownRoot(index, root),
                path == null || path.isEmpty() ? file.getPresentableUrl() : path
        );
    }

    /** The source root as it is shown: its path inside its content root, or else its name. */
    private static @NotNull String shownRoot(ProjectFileIndex index, VirtualFile root) {
        VirtualFile contentRoot = index.getContentRootForFile(root);
        String path = contentRoot == null ? null : VfsUtilCore.getRelativePath(root, contentRoot);
        // For example, a root at src/main/java inside its content root shows as src/main/java. A
        // root that is its content root, or that lies outside every content root, shows only its
        // own name.
        return path == null || path.isEmpty() ? root.getName() : path;
    }

}
