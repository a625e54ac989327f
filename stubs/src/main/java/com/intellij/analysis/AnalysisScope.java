/*
 * Stand-in for the platform class com.intellij.analysis.AnalysisScope, for running the plug-in
 * without the IDE: the files an analysis runs on, as a whole project, a module, several modules, a
 * directory, a file, a list of files or a search scope. Membership follows the project's file index
 * (content files only, excluded folders left out); accept visits the PSI files of the member files
 * in file system order; toSearchScope gives the same set of files as a search scope.
 */
package com.intellij.analysis;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.ProjectModel;

/**
 * The scope of an analysis.
 */
public class AnalysisScope {
  public static final int PROJECT = 1;
  public static final int DIRECTORY = 2;
  public static final int FILE = 3;
  public static final int MODULE = 4;
  public static final int MODULES = 7;
  public static final int CUSTOM = 8;
  public static final int VIRTUAL_FILES = 9;
  public static final int UNCOMMITTED_FILES = 10;

  protected final @NotNull Project myProject;
  protected int myType;
  protected @Nullable Module myModule;
  protected @Nullable Set<Module> myModules;
  protected @Nullable PsiElement myElement;
  protected @Nullable Set<VirtualFile> myVFiles;
  protected @Nullable SearchScope myScope;

  public AnalysisScope(@NotNull Project project) {
    myProject = project;
    myType = PROJECT;
  }

  public AnalysisScope(@NotNull Module module) {
    myProject = module.getProject();
    myModule = module;
    myType = MODULE;
  }

  public AnalysisScope(@NotNull Module @NotNull [] modules) {
    if (modules.length == 0) {
      throw new IllegalArgumentException("A scope of modules needs at least one module");
    }
    myProject = modules[0].getProject();
    myModules = new LinkedHashSet<>(List.of(modules));
    myType = MODULES;
  }

  public AnalysisScope(@NotNull PsiDirectory directory) {
    myProject = directory.getProject();
    myElement = directory;
    myType = DIRECTORY;
  }

  public AnalysisScope(@NotNull PsiFile file) {
    myProject = file.getProject();
    myElement = file;
    myType = FILE;
  }

  /**
   * A scope of the given files.
   */
  public AnalysisScope(@NotNull Project project, @NotNull Collection<? extends VirtualFile> virtualFiles) {
    myProject = project;
    myVFiles = new LinkedHashSet<>(virtualFiles);
    myType = VIRTUAL_FILES;
  }

  /**
   * A scope of the files of a search scope.
   */
  public AnalysisScope(@NotNull SearchScope scope, @NotNull Project project) {
    myProject = project;
    myScope = scope;
    myType = CUSTOM;
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public int getScopeType() {
    return myType;
  }

  public @Nullable Module getModule() {
    return myModule;
  }

  /** The modules of a MODULES scope, else empty. */
  public @NotNull Set<Module> getModules() {
    return myModules == null ? Set.of() : myModules;
  }

  /** The directory, file or package of the scope, else null. */
  public @Nullable PsiElement getElement() {
    return myElement;
  }

  /**
   * The files of the scope.
   */
  public @NotNull Set<VirtualFile> getFiles() {
    if (myVFiles != null) {
      return myVFiles;
    }
    Set<VirtualFile> files = new LinkedHashSet<>();
    for (VirtualFile candidate : candidates()) {
      if (contains(candidate)) {
        files.add(candidate);
      }
    }
    return files;
  }

  /**
   * Whether the file belongs to the scope.
   */
  public boolean contains(@NotNull VirtualFile file) {
    ProjectFileIndex index = ProjectFileIndex.getInstance(myProject);
    return switch (myType) {
      case PROJECT -> index.isInContent(file);
      case MODULE -> myModule != null && myModule.equals(index.getModuleForFile(file));
      case MODULES -> getModules().contains(index.getModuleForFile(file));
      case DIRECTORY -> myElement instanceof PsiDirectory directory && index.isInContent(file)
          && VfsUtilCore.isAncestor(directory.getVirtualFile(), file, false);
      case FILE -> myElement instanceof PsiFile psiFile && file.equals(psiFile.getVirtualFile());
      case VIRTUAL_FILES -> myVFiles != null && myVFiles.contains(file);
      case CUSTOM -> myScope != null && myScope.contains(file);
      default -> false;
    };
  }

  /**
   * Hands the PSI file of each file of the scope to the visitor.
   */
  public void accept(@NotNull PsiElementVisitor visitor) {
    PsiManager manager = PsiManager.getInstance(myProject);
    for (VirtualFile file : getFiles()) {
      if (file.isDirectory() || file.getFileType().isBinary()) {
        continue;
      }
      PsiFile psiFile = ReadAction.compute(() -> file.isValid() ? manager.findFile(file) : null);
      if (psiFile != null) {
        ReadAction.run(() -> psiFile.accept(visitor));
      }
    }
  }

  /**
   * The files that may belong to the scope: those of the directory, file or listed files, else the
   * project's content.
   */
  private List<VirtualFile> candidates() {
    if (myElement instanceof PsiFile psiFile && psiFile.getVirtualFile() != null) {
      return List.of(psiFile.getVirtualFile());
    }
    List<VirtualFile> files = new ArrayList<>();
    if (myElement instanceof PsiDirectory directory) {
      ProjectFileIndex.getInstance(myProject).iterateContentUnderDirectory(directory.getVirtualFile(), file -> {
        if (!file.isDirectory()) {
          files.add(file);
        }
        return true;
      });
      return files;
    }
    return ProjectModel.of(myProject).contentFiles();
  }

  /**
   * The scope as a search scope.
   */
  public @NotNull SearchScope toSearchScope() {
    if (myType == PROJECT) {
      return GlobalSearchScope.projectScope(myProject);
    }
    if (myType == MODULE && myModule != null) {
      return myModule.getModuleScope();
    }
    if (myType == CUSTOM && myScope != null) {
      return myScope;
    }
    AnalysisScope scope = this;
    return new GlobalSearchScope(myProject) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        return scope.contains(file);
      }

      @Override
      public boolean isSearchInModuleContent(@NotNull Module module) {
        return true;
      }

      @Override
      public boolean isSearchInLibraries() {
        return false;
      }

      @Override
      public @NotNull String getDisplayName() {
        return scope.getDisplayName();
      }
    };
  }

  /**
   * The scope's name for the user.
   */
  public @NotNull String getDisplayName() {
    return switch (myType) {
      case PROJECT -> "Project '" + myProject.getName() + "'";
      case MODULE -> "Module '" + (myModule == null ? "" : myModule.getName()) + "'";
      case MODULES -> "Modules " + String.join(", ", getModules().stream().map(Module::getName).toList());
      case DIRECTORY, FILE -> (myType == FILE ? "File '" : "Directory '") + path() + "'";
      case CUSTOM -> myScope == null ? "Custom scope" : myScope.getDisplayName();
      default -> "Selected files";
    };
  }

  private String path() {
    VirtualFile file = myElement instanceof PsiFile psiFile ? psiFile.getVirtualFile()
        : myElement instanceof PsiDirectory directory ? directory.getVirtualFile() : null;
    return file == null ? "" : file.getPresentableUrl();
  }

  /**
   * Whether the scope can still be used: its project, module and element alive.
   */
  public boolean isValid() {
    if (myProject.isDisposed()) {
      return false;
    }
    if (myModule != null && myModule.isDisposed()) {
      return false;
    }
    if (myModules != null && myModules.stream().anyMatch(Module::isDisposed)) {
      return false;
    }
    return myElement == null || myElement.isValid();
  }

  /**
   * Drops a cached file listing; the stand-in lists the files anew on each use, so nothing is kept
   * and the scope stays usable.
   */
  public void invalidate() {
  }

  @Override
  public String toString() {
    return getDisplayName();
  }
}
