/*
 * Decides whether a file counts as generated code. The project-index checks run first. Only when
 * they fail are the file's classes inspected: a file whose text lacks the word Generated is
 * rejected, and otherwise every class must carry a qualifying annotation. An annotation qualifies
 * by its short name, and then either by being in a fixed set of well-known names or by resolving
 * its type and checking that type's retention.
 */
package stau.metro.run;

import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.GeneratedSourcesFilter;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiReferenceExpression;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Detects generated code, either from the project's generated sources or from {@code Generated} annotations on
 * the classes of a file.
 */
public final class GeneratedCode {

    /**
     * The short name every candidate annotation must have; it also serves as a plain-text filter
     * over the file's contents.
     */
    private static final String GENERATED = "Generated";

    /** Well-known {@code Generated} annotations, accepted without resolving their type. */
    static final Set<String> KNOWN_ANNOTATIONS = Set.of(
            "javax.annotation.Generated",
            "javax.annotation.processing.Generated",
            "jakarta.annotation.Generated");

    /**
     * Both the Java and the Kotlin retention annotations are searched, so a source-only retention
     * written in either form is recognized.
     */
    private static final String[] RETENTION_ANNOTATIONS = {
            "java.lang.annotation.Retention",
            "kotlin.annotation.Retention"
    };

    private GeneratedCode() {}

    /**
     * Whether the file is generated code, by one of two signals:
     * <ul>
     *
     * <li>The file lies in the project's generated sources, or a generated sources filter marks it as
     * generated.</li>
     *
     * <li>The file declares at least one class, and every class it declares carries a {@code Generated}
     * annotation that is either well known or not retained only in source.</li>
     *
     * </ul>
     *
     * @param file the candidate file
     */
    public static boolean isGenerated(@NotNull PsiFile file) {
        VirtualFile virtualFile = file.getVirtualFile();
        // A file without a virtual file skips the index checks and is judged by its annotations
        // alone.
        return virtualFile != null && isInGeneratedSources(virtualFile, file.getProject())
                || hasOnlyGeneratedClasses(file);
    }

    static boolean isInGeneratedSources(@NotNull VirtualFile virtualFile, @NotNull Project project) {
        return ProjectFileIndex.getInstance(project).isInGeneratedSources(virtualFile)
                || GeneratedSourcesFilter.isGeneratedSourceByAnyFilter(virtualFile, project);
    }

    private static boolean hasOnlyGeneratedClasses(@NotNull PsiFile file) {
        // The text search is a quick rejection before any class is examined: if the contents never
        // mention Generated, no class can carry such an annotation.
        if (!(file instanceof PsiClassOwner ownerFile) || !StringUtil.contains(file.getViewProvider().getContents(), GENERATED)) {
            return false;
        }
        PsiClass[] classes = ownerFile.getClasses();
        // Without this check, the loop below would find no disqualifying class, and a file with no
        // classes would count as generated.
        if (classes.length == 0) {
            return false;
        }
        // A single class not annotated as generated disqualifies the file.
        for (PsiClass aClass : classes) {
            if (!isAnnotatedAsGenerated(aClass)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isAnnotatedAsGenerated(@NotNull PsiClass aClass) {
        PsiModifierList modifiers = aClass.getModifierList();
        if (modifiers == null) {
            return false;
        }
        for (PsiAnnotation annotation : modifiers.getAnnotations()) {
            if (isGeneratedAnnotation(annotation)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isGeneratedAnnotation(@NotNull PsiAnnotation annotation) {
        String name = annotation.getQualifiedName();
        // Only the short name is compared here, so a.b.Generated passes this test while a.b.Gen
        // does not.
        if (name == null || !GENERATED.equals(StringUtil.getShortName(name))) {
            return false;
        }
        if (KNOWN_ANNOTATIONS.contains(name)) {
            return true;
        }

        // When the annotation type doesn't resolve, look it up by its qualified name.
        var type = annotation.resolveAnnotationType();
        if (type == null) {
            type = JavaPsiFacade.getInstance(annotation.getProject())
                    .findClass(name, annotation.getResolveScope());
        }

        // Annotations retained only in source don't count.
        return type != null && type.isAnnotationType() && !hasSourceRetention(type);
    }

    private static boolean hasSourceRetention(@NotNull PsiClass annotationType) {
        // With no retention annotation, the type is not treated as source-only, so an annotation
        // of that type qualifies.
        PsiAnnotation retention = AnnotationUtil.findAnnotation(annotationType, RETENTION_ANNOTATIONS);
        if (retention == null) {
            return false;
        }
        PsiAnnotationMemberValue value = retention.findAttributeValue(PsiAnnotation.DEFAULT_REFERENCED_METHOD_NAME);
        // A reference such as RetentionPolicy.SOURCE is judged by its last name. Other values fall
        // back to the short name of their trimmed text, so both SOURCE and RetentionPolicy.SOURCE
        // match.
        if (value instanceof PsiReferenceExpression reference) {
            return "SOURCE".equals(reference.getReferenceName());
        }
        return value != null && StringUtil.getShortName(value.getText().trim()).equals("SOURCE");
    }
}
