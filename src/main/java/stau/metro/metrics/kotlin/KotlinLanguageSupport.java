/*
 * Connects the Kotlin plugin's PSI to the measurement SPI, handing file filtering, metric
 * measures, row contributions, dependency collection, script discovery and graph or member queries
 * to the Kotlin helpers of this package. The class keeps no state, so its methods can be called in
 * any order. measure, rowContribution and helpNote all use KotlinJavaView.needs, so a metric that
 * gets a Java-view wrapper also gets the Java-view help note.
 */
package stau.metro.metrics.kotlin;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.idea.KotlinFileType;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtElement;
import org.jetbrains.kotlin.psi.KtFile;
import org.jetbrains.kotlin.psi.KtImportDirective;

import stau.metro.core.DependencySink;
import stau.metro.core.LanguageMeasure;
import stau.metro.core.LanguageSupport;
import stau.metro.core.Metric;
import stau.metro.core.RowContribution;
import stau.metro.i18n.MetricHelpBundle;
import stau.metro.settings.StauMetroConfig;

/**
 * Kotlin measurement support for the {@link LanguageSupport} SPI; each method delegates to the
 * Kotlin helpers of this package.
 */
public final class KotlinLanguageSupport implements LanguageSupport {

    /**
     * Used both as the key for the file name index and as the filter when walking a local scope,
     * so the two paths always find the same files.
     */
    private static final String SCRIPT_EXTENSION = "kts";

    @Override
    public boolean mayHandle(@NotNull VirtualFile file) {
        // A check on the file type alone, without parsing; handles makes the finer choice once a
        // PsiFile exists.
        return file.getFileType() == KotlinFileType.INSTANCE;
    }

    @Override
    public boolean handles(@NotNull PsiFile file) {
        return KotlinFiles.isMeasured(file);
    }

    @Override
    public @Nullable LanguageMeasure measure(@NotNull Metric metric) {
        // A null result means Kotlin has no computation for this metric, and it is passed on
        // unwrapped.
        LanguageMeasure measure = KotlinComputations.measure(metric);
        return measure != null && KotlinJavaView.needs(metric)
                ? KotlinJavaView.measureWithJavaView(measure) : measure;
    }

    @Override
    public @Nullable RowContribution rowContribution(@NotNull Metric metric) {
        // Contributions are looked up by metric id, while measures are looked up by the Metric
        // itself.
        RowContribution contribution = KotlinContributions.contribution(metric.getId());
        return contribution != null && KotlinJavaView.needs(metric)
                ? KotlinJavaView.contributionWithJavaView(contribution) : contribution;
    }

    @Override
    public void collectDependencies(@NotNull PsiFile file, @NotNull DependencySink sink) {
        // Only files with a Java view contribute dependencies.
        if (KotlinFiles.hasJavaView(file)) KotlinDependencyCollector.collect((KtFile) file, sink);
    }

    @Override
    public boolean hasJavaView(@NotNull PsiFile file) {
        return KotlinFiles.hasJavaView(file);
    }

    @Override
    public @Nullable String helpNote(@NotNull Metric metric) {
        // Returns a note for exactly the metrics that measure and rowContribution wrap with the
        // Java view.
        return KotlinJavaView.needs(metric)
                ? MetricHelpBundle.message("help.kotlin.java-view") : null;
    }

    @Override
    public @NotNull Collection<VirtualFile> unanalysedFiles(@NotNull Project project,
                                                            @NotNull SearchScope scope) {
        // With script measurement turned off, every scope yields an empty immutable list.
        if (!StauMetroConfig.getInstance().isMeasureKotlinScripts()) return List.of();
        // A global scope is answered by the file name index; a local scope walks its files.
        if (scope instanceof GlobalSearchScope global) {
            return FilenameIndex.getAllFilesByExt(project, SCRIPT_EXTENSION, global);
        }
        // Any scope that is neither global nor local falls through both branches and yields this
        // empty list.
        List<VirtualFile> files = new ArrayList<>();
        if (scope instanceof LocalSearchScope local) {
            for (VirtualFile file : local.getVirtualFiles()) {
                // LocalSearchScope carries no name index to filter through, so match the
                // extension here.
                if (SCRIPT_EXTENSION.equals(file.getExtension())) files.add(file);
            }
        }
        return files;
    }

    @Override
    public boolean measuresUnanalysed(@NotNull PsiFile file) {
        // The pattern match guards the cast, so non-Kotlin files and ordinary .kt files give
        // false.
        return file instanceof KtFile ktFile && ktFile.isScript() && KotlinFiles.isMeasuredScript(ktFile);
    }

    @Override
    public @NotNull PsiClass dependencyNodeOf(@NotNull PsiClass aClass) {
        return KotlinGraph.dependencyNodeOf(aClass);
    }

    @Override
    public @NotNull List<PsiClass> graphClasses(@NotNull PsiFile file) {
        // The node values are copied into a new list, so callers can change the result without
        // touching the graph.
        return new ArrayList<>(KotlinGraph.nodes((KtFile) file).values());
    }

    @Override
    public @Nullable Boolean isWritten(@NotNull PsiMethod method) {
        return KotlinMembers.isWritten(method);
    }

    @Override
    public @Nullable List<PsiMember> attributes(@NotNull PsiClass aClass) {
        return KotlinMembers.attributeMembers(aClass);
    }

    @Override
    public boolean namesWithoutUsing(@NotNull PsiElement element) {
        // With strict set to false, the element itself counts if it is an import directive; the
        // upward search stops at the first enclosing declaration, so only names reached inside an
        // import give true.
        return element instanceof KtElement && PsiTreeUtil.getParentOfType(element,
                KtImportDirective.class, false, KtDeclaration.class) != null;
    }
}
