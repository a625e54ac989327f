/*
 * Gathers the files an analysis run will visit for an AnalysisScope, and answers whether a single
 * file or element is visited. list walks the scope's PSI files first. It then adds files under
 * generated source roots and files that LanguageSupport extensions contribute, testing each one
 * with isTraversable. A LinkedHashSet drops repeats and keeps the order files were first found.
 * isTraversable is the one filter shared by the walk, the later additions and isTraversed, so the
 * rules for excluded, out-of-content, binary, compiled and generated files agree everywhere. The
 * generated-code switch is read from StauMetroConfig on each call.
 */
package stau.metro.run;

import com.intellij.analysis.AnalysisScope;
import com.intellij.codeInsight.daemon.ProblemHighlightFilter;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiCompiledElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.SearchScope;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.LanguageSupport;
import stau.metro.settings.StauMetroConfig;

/**
 * The files that are traversed when analysis runs on a given scope.
 */
public final class TraversedFiles
{
    /**
     * Holds only static helpers, and the private constructor keeps it from being instantiated.
     */
    private TraversedFiles()
    {
    }

    /**
     * The analyzable files in the given scope, one file is only counted once.
     *
     * <p>Besides the files the scope visits, the generated files under generated source roots and the
     * files a language contributes though the scope did not visit them are added where they fall
     * into the chosen scope.
     *
     * @param scope the scope to gather files from.
     * @return the analyzable files, in the order they were found.
     */
    @NotNull
    public static List<VirtualFile> list(@NotNull AnalysisScope scope)
    {
        // The set removes a file reached twice and keeps first-found order for the returned list.
        // For example, a file met in the walk and again among the contributed files appears once,
        // at its walk position.
        Set<VirtualFile> files = new LinkedHashSet<>();
        scope.accept(new PsiElementVisitor()
        {
            @Override
            public void visitFile(@NotNull final PsiFile file)
            {
                super.visitFile(file);

                // Throws ProcessCanceledException when the running progress is cancelled, checked
                // once per visited file.
                ProgressManager.checkCanceled();
                // Files the scope visits are still filtered, because the scope may reach excluded,
                // binary or generated files that analysis skips.
                if (isTraversable(file)) {
                    files.add(file.getVirtualFile());
                }
            }
        });

        Project project = scope.getProject();
        // Generated files are gathered separately from the walk, and the list is empty when
        // generated code is excluded. Each one is then tested in its own SmartReadAction.compute
        // call rather than under one call for the whole loop.
        List<VirtualFile> generatedFiles = SmartReadAction.compute(project,
                () -> generatedFilesLeftOutByTheScope(scope));
        for (VirtualFile generatedFile : generatedFiles) {
            ProgressManager.checkCanceled();
            // A file may be reached both through the walk above and through the enumeration.
            if (!files.contains(generatedFile)
                && SmartReadAction.compute(project, () -> isTraversableFile(project, generatedFile))) {
                files.add(generatedFile);
            }
        }

        // Files contributed by LanguageSupport extensions come last. They pass the same
        // isTraversableFile test, so a contributed file still has to be in content and not
        // excluded.
        List<VirtualFile> unanalysed = SmartReadAction.compute(project,
                () -> unanalysedFiles(scope));
        for (VirtualFile virtualFile : unanalysed) {
            ProgressManager.checkCanceled();
            // The membership check comes before the read call, so files already gathered skip the
            // PSI lookup.
            if (files.contains(virtualFile)) {
                continue;
            }
            if (SmartReadAction.compute(project, () -> isTraversableFile(project, virtualFile))) {
                files.add(virtualFile);
            }
        }

        // The list holds walked files first, then generated files, then contributed ones.
        return new ArrayList<>(files);
    }

    /**
     * The files the languages contribute for the scope, see
     * {@link LanguageSupport#unanalysedFiles(Project, SearchScope)}.
     */
    private static List<VirtualFile> unanalysedFiles(AnalysisScope scope)
    {
        // Two extensions may return the same file; the set keeps one copy, at the position where
        // the first extension returned it.
        Set<VirtualFile> files = new LinkedHashSet<>();
        // The search scope is computed once and handed to every extension.
        SearchScope searchScope = searchScopeOf(scope);
        for (LanguageSupport support : LanguageSupport.EXTENSION_POINT_NAME.getExtensionList()) {
            files.addAll(support.unanalysedFiles(scope.getProject(), searchScope));
        }
        // List.copyOf returns an unmodifiable list.
        return List.copyOf(files);
    }

    /**
     * Whether the given file may be analyzed, see {@link #isTraversable(PsiFile)}.
     *
     * <p>A file that cannot be resolved to a PSI file is not analyzable.
     */
    private static boolean isTraversableFile(@NotNull Project project, @NotNull VirtualFile virtualFile)
    {
        // An invalid VirtualFile, for example one deleted after it was listed, is never asked for
        // its PSI and counts as not traversable.
        PsiFile file = virtualFile.isValid() ? PsiManager.getInstance(project).findFile(virtualFile) : null;
        return file != null && isTraversable(file);
    }

    /**
     * Whether the given file is traversed when analysis runs on it.
     *
     * <p>Compiled code and binaries are never traversed. Otherwise the file must be in the project's
     * content, not excluded, processed in batch inspection or measured by a {@link LanguageSupport},
     * and not generated unless generated code is included.
     */
    public static boolean isTraversable(@NotNull PsiFile file)
    {
        // These cases are rejected before any project index lookup.
        if (file instanceof PsiCompiledElement || file.getFileType().isBinary()) {
            return false;
        }

        VirtualFile virtualFile = file.getVirtualFile();
        // A PSI file held only in memory has no virtual file and cannot be looked up in the
        // project index.
        if (virtualFile == null) {
            return false;
        }

        ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(file.getProject());
        // All four conditions must hold. A file under an excluded folder fails at once, and a
        // generated file passes only when the setting includes generated code. Failing the
        // batch-processing filter is overridden when any LanguageSupport measures the file.
        return !fileIndex.isExcluded(virtualFile)
            && fileIndex.isInContent(virtualFile)
            && (ProblemHighlightFilter.shouldProcessFileInBatch(file) || isMeasuredUnanalysed(file))
            && (includesGeneratedCode() || !GeneratedCode.isGenerated(file));
    }

    /**
     * Whether any language measures the file though it is not processed in batch inspection.
     *
     * @param file the file to test.
     * @return {@code true} if a language measures the file, {@code false} otherwise.
     */
    private static boolean isMeasuredUnanalysed(PsiFile file)
    {
        // Stops at the first extension that measures the file; with no extensions registered the
        // answer is false.
        for (LanguageSupport support : LanguageSupport.EXTENSION_POINT_NAME.getExtensionList()) {
            if (support.measuresUnanalysed(file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The files under the project's generated source roots that lie in the given scope.
     *
     * <p>When generated code is not included, the list is empty.
     *
     * @param scope the scope currently being gathered.
     * @return the generated files in the scope, in the order they were found.
     */
    @NotNull
    public static List<VirtualFile> generatedFilesLeftOutByTheScope(@NotNull AnalysisScope scope)
    {
        // Returning early keeps the directory walk from running at all when generated code is
        // excluded.
        if (!includesGeneratedCode()) {
            return List.of();
        }

        Project project = scope.getProject();
        ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(project);
        SearchScope searchScope = searchScopeOf(scope);

        Set<VirtualFile> files = new LinkedHashSet<>();
        // A root counts as generated when the project index marks it so or any
        // GeneratedSourcesFilter claims it. Every file under such a root is then considered.
        for (VirtualFile root : ProjectRootManager.getInstance(project).getContentSourceRoots()) {
            // Every file under a root marked as generated is walked.
            if (GeneratedCode.isInGeneratedSources(root, project)) {
                fileIndex.iterateContentUnderDirectory(root, fileOrDir -> {
                    ProgressManager.checkCanceled();
                    // Directories are skipped, and each file must also fall inside the scope's
                    // search scope, so generated files outside the chosen scope are dropped here.
                    if (!fileOrDir.isDirectory() && searchScope.contains(fileOrDir)) {
                        files.add(fileOrDir);
                    }

                    // Returning true keeps the iteration going over the whole root.
                    return true;
                });
            }
        }
        return List.copyOf(files);
    }

    /**
     * Whether files the IDE marks as generated are included.
     *
     * @return {@code true} if generated code is included, {@code false} otherwise.
     */
    private static boolean includesGeneratedCode()
    {
        // Read on every call rather than cached in a field.
        return StauMetroConfig.getInstance().isIncludeGeneratedCode();
    }

    /**
     * Whether the element lives in a file that lies in the given scope and is traversed.
     *
     * @param scope   the scope to test.
     * @param element the element to test.
     * @return {@code true} if the element's file is traversed, {@code false} otherwise.
     */
    public static boolean isTraversed(@NotNull AnalysisScope scope, @NotNull PsiElement element)
    {
        // The file checked belongs to the navigation element, which may differ from the element
        // given, such as source standing in for compiled code. An element with no containing file
        // is not traversed.
        PsiFile file = element.getNavigationElement().getContainingFile();
        if (file == null) {
            return false;
        }

        VirtualFile virtualFile = file.getVirtualFile();
        // Scope membership is tested before isTraversable, so files outside the scope skip the
        // index checks.
        return virtualFile != null && isInScope(scope, virtualFile) && isTraversable(file);
    }

    /**
     * Whether the file lies inside the given scope, counting generated files the scope's search scope
     * contains, see {@link #generatedFilesLeftOutByTheScope(AnalysisScope)}.
     *
     * @param scope the scope to test.
     * @param file  the file to test.
     * @return {@code true} if the file lies inside the scope, {@code false} otherwise.
     */
    private static boolean isInScope(@NotNull AnalysisScope scope, @NotNull VirtualFile file)
    {
        // A file the scope itself rejects still counts when generated code is included, the project
        // index or a filter marks it generated and the search scope contains it. This mirrors what
        // generatedFilesLeftOutByTheScope adds to list.
        return scope.contains(file)
            || (includesGeneratedCode()
                && GeneratedCode.isInGeneratedSources(file, scope.getProject())
                && searchScopeOf(scope).contains(file));
    }

    /**
     * The search scope of an analysis scope.
     *
     * @param scope the analysis scope.
     * @return its search scope.
     */
    @NotNull
    private static SearchScope searchScopeOf(@NotNull AnalysisScope scope)
    {
        return scope.toSearchScope();
    }
}
