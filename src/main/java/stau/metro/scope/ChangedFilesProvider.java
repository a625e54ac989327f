package stau.metro.scope;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Resolves version control changes into the files they touched.
 *
 * <p>The version control system is reached through this extension point.
 */
public interface ChangedFilesProvider
{
    /**
     * The extension point this interface answers to.
     */
    ExtensionPointName<ChangedFilesProvider> EP_NAME = ExtensionPointName.create("stau.metro.changedFilesProvider");

    /**
     * Whether the given project is backed by the version control system this provider reads.
     *
     * @param project the currently open project.
     * @return {@code true} if the provider can resolve changes for the project.
     */
    boolean isAvailable(@NotNull Project project);

    /**
     * References the user may choose between.
     *
     * @param project the currently open project.
     * @return the suggested references, never {@code null}.
     */
    @NotNull
    List<String> suggestedReferences(@NotNull Project project);

    /**
     * The files changed from the given reference.
     *
     * @param project   the currently open project.
     * @param reference a branch, tag, or commit hash.
     * @return the changed files, never {@code null}.
     */
    @NotNull
    List<VirtualFile> changedFiles(@NotNull Project project, @NotNull String reference);
}
