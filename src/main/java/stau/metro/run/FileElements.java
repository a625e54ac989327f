/*
 * Caches the per-file data that several metric passes ask for, so the tree walk and the language
 * lookup each run at most once per file, however many passes read them. The caller creates one
 * instance per file with of. Any number of passes may then call methods, classes and support in
 * any order. The first call to either methods or classes fills both lists in the same walk.
 */
package stau.metro.run;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.LanguageSupport;
import stau.metro.metrics.psi.JavaWalkingVisitor;

/**
 * The elements of one file, shared between the measures that process it: its methods, its named classes and
 * its {@link LanguageSupport}.
 *
 * <p>Methods and classes are enumerated lazily, in a single walk on first demand; files that are not Java
 * files have none. The language support is likewise looked up only once.</p>
 */
public final class FileElements {

    private final PsiFile file;

    /**
     * Null means not yet enumerated; enumerate always sets both lists together, so methods alone
     * serves as the flag for both.
     */
    private List<PsiMethod> methods = null;
    private List<PsiClass> classes = null;
    /**
     * A null support is a valid cached answer, so support itself cannot show whether the lookup
     * has already happened; this flag does.
     */
    private boolean supportKnown = false;
    private @Nullable LanguageSupport support = null;

    private FileElements(PsiFile file) {
        this.file = file;
    }

    /**
     * Creates the element cache for the given file.
     */
    @NotNull
    public static FileElements of(@NotNull PsiFile file) {
        return new FileElements(file);
    }

    /**
     * Every method declared in the file, in walk order.
     */
    @NotNull
    public List<PsiMethod> methods() {
        enumerate();
        return methods;
    }

    /**
     * Every class in the file that has a qualified name.
     */
    @NotNull
    public List<PsiClass> classes() {
        enumerate();
        return classes;
    }

    /** The language support for the file, {@code null} if there is none. */
    public @Nullable LanguageSupport support() {
        if (!supportKnown) {
            support = LanguageSupport.forFile(file);
            supportKnown = true;
        }
        return support;
    }

    private void enumerate() {
        if (methods != null) {
            return;
        }
        // Non-Java files get empty lists, which also marks them as enumerated, so this check runs
        // only once.
        if (!(file instanceof PsiJavaFile)) {
            methods = List.of();
            classes = List.of();
            return;
        }

        var foundMethods = new ArrayList<PsiMethod>();
        var foundClasses = new ArrayList<PsiClass>();
        file.accept(new JavaWalkingVisitor() {
            @Override
            public void visitMethod(@NotNull PsiMethod method) {
                foundMethods.add(method);
                super.visitMethod(method);
            }

            @Override
            protected void elementFinished(@NotNull PsiElement element) {
                if (element instanceof PsiClass cls && cls.getQualifiedName() != null) {
                    foundClasses.add(cls);
                }
            }
        });
        // Both lists are stored as unmodifiable copies, so no caller can change what the other
        // passes see.
        classes = List.copyOf(foundClasses);
        methods = List.copyOf(foundMethods);
    }
}
