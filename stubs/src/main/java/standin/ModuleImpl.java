/*
 * The stand-in's module (com.intellij.openapi.module.Module), for running the plug-in without the
 * IDE: a folder of the project with its source roots, test roots and excluded folders, as
 * ProjectModel lays them out. Its scopes hold the module's own content files; scopes "with
 * libraries" add the files outside the project (the JDK). Modules have no dependencies on each
 * other, so the scopes with dependencies or dependents are the module's own.
 */
package standin;

import com.intellij.mock.MockComponentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A module of a project opened by the stand-in.
 */
public final class ModuleImpl extends MockComponentManager implements Module {
  private final ProjectModel model;
  private final ProjectModel.Layout layout;

  ModuleImpl(@NotNull ProjectModel model, @NotNull ProjectModel.Layout layout) {
    super(model.getProject().getPicoContainer(), model.getProject());
    this.model = model;
    this.layout = layout;
  }

  @Override
  public @NotNull Project getProject() {
    return model.getProject();
  }

  @Override
  public @NotNull String getName() {
    return layout.name();
  }

  /** The folder of the module. */
  public @NotNull String getRootPath() {
    return layout.root();
  }

  /** The module's source and test roots. */
  public @NotNull List<ProjectModel.Root> getRoots() {
    return layout.roots();
  }

  /** The folders of the module that are excluded. */
  public @NotNull List<String> getExcludedPaths() {
    return layout.excluded();
  }

  @Override
  public @NotNull GlobalSearchScope getModuleScope() {
    return new ModuleScope(false, false);
  }

  @Override
  public @NotNull GlobalSearchScope getModuleWithLibrariesScope() {
    return new ModuleScope(true, false);
  }

  @Override
  public @NotNull GlobalSearchScope getModuleWithDependenciesScope() {
    return getModuleScope();
  }

  @Override
  public @NotNull GlobalSearchScope getModuleWithDependenciesAndLibrariesScope(boolean includeTests) {
    return getModuleWithLibrariesScope();
  }

  @Override
  public @NotNull GlobalSearchScope getModuleWithDependentsScope() {
    return getModuleScope();
  }

  @Override
  public @NotNull GlobalSearchScope getModuleTestsWithDependentsScope() {
    return new ModuleScope(false, true);
  }

  @Override
  public @NotNull GlobalSearchScope getModuleRuntimeScope(boolean includeTests) {
    return getModuleWithLibrariesScope();
  }

  @Override
  public String toString() {
    return "Module: '" + getName() + "'";
  }

  /**
   * The files of this module, optionally with the files outside the project or only its tests.
   */
  private final class ModuleScope extends GlobalSearchScope {
    private final boolean libraries;
    private final boolean testsOnly;

    ModuleScope(boolean libraries, boolean testsOnly) {
      super(model.getProject());
      this.libraries = libraries;
      this.testsOnly = testsOnly;
    }

    @Override
    public boolean contains(@NotNull VirtualFile file) {
      if (model.getModuleForFile(file) == ModuleImpl.this) {
        return !testsOnly || model.isInTestSourceContent(file);
      }
      return libraries && model.isInLibrary(file);
    }

    @Override
    public boolean isSearchInModuleContent(@NotNull Module module) {
      return module == ModuleImpl.this;
    }

    @Override
    public boolean isSearchInLibraries() {
      return libraries;
    }

    @Override
    public @NotNull String getDisplayName() {
      return "Module '" + getName() + "'";
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof ModuleScope scope && scope.owner() == ModuleImpl.this
          && scope.libraries == libraries && scope.testsOnly == testsOnly;
    }

    @Override
    public int hashCode() {
      return getName().hashCode() * 4 + (libraries ? 2 : 0) + (testsOnly ? 1 : 0);
    }

    private ModuleImpl owner() {
      return ModuleImpl.this;
    }
  }
}
