/*
 * Describes an analysis scope made of the files changed since a reference, optionally narrowed to
 * an enclosing scope. A scope built through the public constructor holds no files and only records
 * the reference and the enclosing scope. resolve asks the first available ChangedFilesProvider for
 * the changed files, filters them, and returns a new instance built on that list, leaving the
 * receiver unchanged. The reference and enclosing scope carry over to the result, so its display
 * name and its ScopeKey identity are the same before and after resolving.
 */
package stau.metro.scope;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetroBundle;

/**
 * An {@link AnalysisScope} of the files changed from a given reference
 * (branch, tag or commit hash).
 *
 * <p>A scope created with the public constructor holds no files; {@link #resolve()} asks the
 * version control system for the changed files, intersected with the {@link #getWithin() enclosing
 * scope} if any.
 */
public final class ChangedFilesScope extends AnalysisScope
{
    /**
     * The reference the changes are taken from, a branch, a tag or a commit hash.
     */
    private final String reference;

    /**
     * The scope the changed files are intersected with.
     *
     * <p>{@code null} means the whole project.
     */
    @Nullable
    private final AnalysisScope within;

    /**
     * Create a new changed files scope.
     *
     * @param project   the currently open project.
     * @param reference a branch, tag, or commit hash.
     * @param within    the scope the changed files are intersected with, {@code null}
     *                  for the whole project.
     */
    public ChangedFilesScope(@NotNull final Project project, @NotNull final String reference, @Nullable AnalysisScope within)
    {
        // An empty file list is passed, so the unresolved scope covers no files until resolve
        // builds a bound copy.
        this(project, reference, within, List.of());
    }

    /**
     * Create a new changed files scope bound to its files, used by {@link #resolve()}.
     *
     * @param project   the currently open project.
     * @param reference a branch, tag, or commit hash.
     * @param within    the scope the changed files are intersected with, {@code null}
     *                  for the whole project.
     * @param files     the changed files.
     */
    private ChangedFilesScope(
        @NotNull final Project project,
        @NotNull final String reference,
        @Nullable AnalysisScope within,
        @NotNull final Collection<? extends VirtualFile> files
    )
    {
        // Hands the files to the base class's file-list constructor; the reference and enclosing
        // scope live only in this subclass.
        super(project, files);

        this.reference = reference;
        this.within = within;
    }

    /**
     * The reference the changes are taken from.
     *
     * @return a branch, tag, or commit hash.
     */
    @NotNull
    public String getReference()
    {
        return this.reference;
    }

    /**
     * The scope the changed files are intersected with.
     *
     * <p>{@code null} means the whole project.
     *
     * @return the enclosing scope, {@code null} for the whole project.
     */
    @Nullable
    public AnalysisScope getWithin()
    {
        return this.within;
    }

    /**
     * Resolve the changed files against version control.
     *
     * <p>The result is intersected with the enclosing scope if any.
     *
     * @return a scope bound to its files.
     * @throws ChangedFilesException if no version control system backs the project.
     */
    @NotNull
    public ChangedFilesScope resolve()
    {
        Project project = getProject();

        // The first provider whose isAvailable returns true is used. With none, resolution fails
        // with a user-facing message rather than returning an empty scope.
        ChangedFilesProvider provider = providerFor(project);
        if (provider == null) {
            throw new ChangedFilesException(MetroBundle.message("scope.changed-files.no-vcs"));
        }

        // When there is no enclosing scope, this list from the provider is used unfiltered.
        List<VirtualFile> changed = provider.changedFiles(project, this.reference);

        List<VirtualFile> files;
        if (this.within == null) {
            files = changed;
        } else {
            AnalysisScope where = this.within;
            // Filtering runs inside one blocking read action. For example, with a module as the
            // enclosing scope, changed files of other modules are dropped here.
            files = ReadAction.computeBlocking(() -> changed.stream().filter(where::contains).toList());
        }

        // A new instance is returned instead of changing this one, so calling resolve again on the
        // original asks the provider afresh.
        return new ChangedFilesScope(project, this.reference, this.within, files);
    }

    /**
     * The provider answering for the given project.
     *
     * @param project the currently open project.
     * @return the first provider that {@link ChangedFilesProvider#isAvailable is available},
     * {@code null} if none answers.
     */
    @Nullable
    public static ChangedFilesProvider providerFor(@NotNull final Project project)
    {
        // Order follows the extension list, so when two providers both report availability, the
        // first registered wins.
        for (ChangedFilesProvider provider : ChangedFilesProvider.EP_NAME.getExtensionList()) {
            if (provider.isAvailable(project)) {
                return provider;
            }
        }

        return null;
    }

    /**
     * The name of the scope, naming the enclosing scope unless it is the whole project.
     *
     * @return the resolved name.
     */
    @Override
    @NotNull
    @Nls
    public String getDisplayName()
    {
        // A project-wide enclosing scope is named the same as no enclosing scope, showing only the
        // reference.
        if (this.within == null || this.within.getScopeType() == AnalysisScope.PROJECT) {
            return MetroBundle.message("scope.changed-files.name", this.reference);
        }
        // The enclosing scope's display name is read inside a blocking read action.
        return MetroBundle.message(
            "scope.changed-files.name.within",
            this.reference,
            ReadAction.computeBlocking(this.within::getDisplayName)
        );
    }

    /**
     * The short name, the same as the display name.
     *
     * @return the shortened name.
     */
    @NotNull
    @Nls
    public String getShortenName()
    {
        // Returns the display name unchanged, so both names follow the same enclosing-scope rule.
        return this.getDisplayName();
    }

    /**
     * The notice on what the scope covers.
     *
     * @return the coverage notice.
     */
    @NotNull
    @Nls
    public String getCoverageNotice()
    {
        // The notice names only the reference, not the enclosing scope.
        return MetroBundle.message("scope.changed-files.coverage", this.reference);
    }
}
