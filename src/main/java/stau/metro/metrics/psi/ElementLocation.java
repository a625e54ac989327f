/*
 * Static helpers that tell where a PSI element stands: its file type, package and module. Package
 * lookup goes through projectFileOf, which falls back to the navigation element's file when the
 * element's own file has no virtual file. Java files with a module declaration never yield a
 * package. packageNamed resolves a name through JavaPsiFacade and otherwise builds a package
 * object, so callers receive a package even for names that do not resolve.
 */
package stau.metro.metrics.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.psi.JavaDirectoryService;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.impl.file.PsiPackageImpl;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where an element stands: its file type, its package, its module.
 *
 * <p>The package of an element inside a class-owning file is the one that file declares; an
 * element whose file has no virtual file answers with the package of the file its navigation
 * element is in.
 */
public final class ElementLocation {

    private ElementLocation() {}

    /**
     * Returns the file type of the element's own file, {@code null} when there is none.
     *
     * @param element the element, possibly null
     * @return the file type (possibly binary) the element was parsed in
     */
    @Nullable
    public static FileType fileTypeOf(@Nullable PsiElement element) {
        PsiFile file = element == null ? null : element.getContainingFile();
        return file == null ? null : file.getFileType();
    }

    /**
     * A class-owning file answers its declared package name directly, without the virtual-file
     * fallback; other files go through packageOf, and the empty string stands for no package.
     */
    @NotNull
    public static String packageNameOf(PsiElement element) {
        PsiFile file = element.getContainingFile();
        if (file instanceof PsiClassOwner classOwner && !isModuleDescriptor(file)) {
            return classOwner.getPackageName();
        }
        PsiPackage pack = packageOf(element);
        return pack == null ? "" : pack.getQualifiedName();
    }

    /**
     * Returns the package of the element and all its parent packages.
     *
     * @param element the element
     * @return the package chain, most nested is first
     */
    public static PsiPackage[] packageAndParentsOf(PsiElement element) {
        PsiPackage pack = packageOf(element);
        if (pack == null) {
            return PsiPackage.EMPTY_ARRAY;
        }
        List<PsiPackage> parents = new ArrayList<>();
        parents.add(pack);
        String name = pack.getQualifiedName();
        // Each pass cuts the last segment: "a.b.c" adds "a.b" and then "a", giving [a.b.c, a.b,
        // a]; the loop stops once no dot is left past index 0.
        for (int dot = name.lastIndexOf('.'); dot > 0; dot = name.lastIndexOf('.')) {
            name = name.substring(0, dot);
            parents.add(packageNamed(pack.getManager(), name));
        }
        return parents.toArray(PsiPackage.EMPTY_ARRAY);
    }

    @Nullable
    public static Module moduleOf(@Nullable PsiElement element) {
        return element == null ? null : ModuleUtilCore.findModuleForPsiElement(element);
    }

    public static String moduleNameOf(PsiElement element) {
        Module module = moduleOf(element);
        return module == null ? "" : module.getName();
    }

    @Nullable
    public static PsiPackage packageOf(PsiElement element) {
        PsiFile file = projectFileOf(element);
        if (file == null || isModuleDescriptor(file)) {
            return null;
        }
        if (file instanceof PsiClassOwner classOwner) {
            return packageNamed(file.getManager(), classOwner.getPackageName());
        }
        // Files that declare no package get the package of their source directory.
        PsiDirectory dir = file.getContainingDirectory();
        return dir == null ? null : JavaDirectoryService.getInstance().getPackageInSources(dir);
    }

    private static PsiPackage packageNamed(PsiManager manager, String name) {
        PsiPackage resolved =
            JavaPsiFacade.getInstance(manager.getProject()).findPackage(name);
        // An unresolved name still gets a package object.
        return resolved != null ? resolved : new PsiPackageImpl(manager, name);
    }

    @Nullable
    private static PsiFile projectFileOf(PsiElement element) {
        PsiFile file = element.getContainingFile();
        if (file == null || hasVirtualFile(file)) {
            return file;
        }
        // a file without a virtual file: fall back to the file of the navigation element
        PsiElement navigation = element.getNavigationElement();
        // A navigation element that is the element itself gives no other file to try, so the
        // result is null.
        PsiFile navFile = navigation == element ? null : navigation.getContainingFile();
        return navFile != null && hasVirtualFile(navFile) ? navFile : null;
    }

    private static boolean hasVirtualFile(PsiFile file) {
        // Asking the original file lets a copy count as having a virtual file whenever its
        // original has one.
        return file.getOriginalFile().getVirtualFile() != null;
    }

    private static boolean isModuleDescriptor(PsiFile file) {
        return file instanceof PsiJavaFile javaFile && javaFile.getModuleDeclaration() != null;
    }
}
