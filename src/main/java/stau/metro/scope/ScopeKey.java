/*
 * Turns an AnalysisScope into a string that names the same scope across runs, or null when no
 * stable name can be built. of takes a read action and delegates to keyOf, which switches on the
 * scope type. Directory and file scopes go through pathKey and file lists through filesKey; both
 * use pathOf to write paths relative to the guessed project directory. A ChangedFilesScope is
 * handled before the switch and wraps its enclosing scope's key, so it gets no key whenever that
 * inner key is null.
 */
package stau.metro.scope;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiPackage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stable identity for an {@link AnalysisScope analysis scope}.
 *
 * <p>The key spells out what was analyzed, with paths relative to the project directory where
 * possible.
 */
public final class ScopeKey
{
    /**
     * The scope type of a package scope.
     */
    private static final int PACKAGE = 5;

    private ScopeKey()
    {
    }

    /**
     * The stable identity of the given scope.
     *
     * @param scope the scope.
     * @return its identity, or {@code null} if the scope carries no stable identity.
     */
    @Nullable
    public static String of(@NotNull final AnalysisScope scope)
    {
        return ReadAction.computeBlocking(() -> keyOf(scope));
    }

    /**
     * The worker of {@link #of(AnalysisScope)}, run inside a read action.
     *
     * @param scope the scope.
     * @return its identity, or {@code null} if the scope carries no stable identity.
     */
    @Nullable
    private static String keyOf(final AnalysisScope scope)
    {
        // Tested before the switch so the key names the reference and enclosing scope rather than
        // the files the scope currently holds. For example, reference main with no enclosing scope
        // gives changed:main:project.
        if (scope instanceof ChangedFilesScope changed) {
            AnalysisScope within = changed.getWithin();
            // Recurses, so a changed-files scope enclosed in another changed-files scope yields
            // nested prefixes.
            String inner = within == null ? "project" : keyOf(within);
            if (inner == null) {
                return null;
            }

            return "changed:" + changed.getReference() + ":" + inner;
        }

        // Only the single-module case uses this value, and a null module there gives no key.
        Module module = scope.getModule();
        return switch (scope.getScopeType()) {
            case AnalysisScope.PROJECT -> "project";
            case AnalysisScope.MODULE -> module == null ? null : "module:" + module.getName();
            // Names are sorted, so the same modules in any order give one key, such as
            // modules:a,b.
            case AnalysisScope.MODULES -> "modules:"
                + scope.getModules().stream().map(Module::getName).sorted().collect(Collectors.joining(","));
            case AnalysisScope.DIRECTORY -> pathKey("directory:", scope.getProject(), scope.getElement());
            case AnalysisScope.FILE -> pathKey("file:", scope.getProject(), scope.getElement());
            case PACKAGE -> scope.getElement() instanceof PsiPackage pack
                ? "package:" + pack.getQualifiedName()
                : null;
            // Two custom scopes with the same display name get the same key.
            case AnalysisScope.CUSTOM -> "custom:" + scope.toSearchScope().getDisplayName();
            case AnalysisScope.UNCOMMITTED_FILES -> "uncommitted";
            case AnalysisScope.VIRTUAL_FILES -> filesKey(scope.getProject(), scope.getFiles());
            // Any other scope type has no stable identity and yields null.
            default -> null;
        };
    }

    @Nullable
    private static String pathKey(@NonNls final String prefix, final Project project, @Nullable final PsiElement element)
    {
        // Only file system items carry a virtual file; any other element, or none, gives null.
        VirtualFile file = element instanceof PsiFileSystemItem item ? item.getVirtualFile() : null;
        return file == null ? null : prefix + pathOf(project, file);
    }

    private static String filesKey(final Project project, final Set<VirtualFile> files)
    {
        // Paths are sorted before hashing, so the key does not depend on the set's iteration
        // order.
        List<String> paths = files.stream().map(file -> pathOf(project, file)).sorted().toList();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String path : paths) {
                digest.update(path.getBytes(StandardCharsets.UTF_8));
                // The newline after each path keeps entries apart: the lists a, bc and ab, c would
                // both hash as abc without it.
                digest.update((byte) '\n');
            }
            // Keeps the first 16 of the 32 digest bytes, giving 32 hex characters after files:.
            return "files:" + HexFormat.of().formatHex(digest.digest(), 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is in every Java platform", e);
        }
    }

    private static String pathOf(final Project project, final VirtualFile file)
    {
        // When no project directory is found, or the file is not under it, the full URL is used
        // instead, so such files still get a path.
        VirtualFile base = ProjectUtil.guessProjectDir(project);
        String relative = base == null ? null : VfsUtilCore.getRelativePath(file, base, '/');
        return relative != null ? relative : file.getUrl();
    }
}
