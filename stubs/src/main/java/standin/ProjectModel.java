/*
 * The stand-in's project model, for running the plug-in without the IDE. A directory is a project.
 * Each folder holding a build file (pom.xml, build.gradle, build.gradle.kts) is a module named after
 * its folder, and the project folder is a module too. A module's source roots are src/main/java and
 * src/main/kotlin, its test roots src/test/java and src/test/kotlin; a module with none of them that
 * holds no other module uses its own folder as its one source root. The folders target, build, out, .git and .idea right below
 * a module's folder are excluded. A file belongs to the innermost module folder holding it.
 *
 * Opening a project creates kotlin-compiler's core environment for it (JDK classes, the Java source
 * roots and the Kotlin files), puts this model behind the project's file index, registers the
 * stand-in's project services and the plug-ins' project parts, and keeps the project open until
 * ProjectManager.closeAndDispose.
 */
package standin;

import com.intellij.core.CoreProjectScopeBuilder;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentIterator;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.psi.search.ProjectScopeBuilder;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.PsiShortNamesCache;
import com.intellij.psi.search.PsiTodoSearchHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.cli.common.config.ContentRootsKt;
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles;
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment;
import org.jetbrains.kotlin.cli.jvm.config.JvmContentRootsKt;
import org.jetbrains.kotlin.config.CompilerConfiguration;
import org.jetbrains.kotlin.config.JVMConfigurationKeys;

/**
 * An open project: its modules and roots, and the answers of its file index.
 */
public final class ProjectModel implements ProjectFileIndex {
  /** Folders excluded right below a module's folder. */
  public static final Set<String> EXCLUDED = Set.of("target", "build", "out", ".git", ".idea");
  /** Files that make a folder a module. */
  public static final List<String> BUILD_FILES = List.of("pom.xml", "build.gradle", "build.gradle.kts");

  /** The directory of a project the stand-in opened, kept on the project. */
  public static final Key<Path> ROOT = Key.create("standin.project.root");

  private static final List<ProjectModel> OPEN = new CopyOnWriteArrayList<>();

  private final Path root;
  private final MockProject project;
  private final Disposable disposable;
  private final StateStore store;
  private final List<ModuleImpl> modules = new ArrayList<>();

  private ProjectModel(Path root, MockProject project, Disposable disposable, List<Layout> layouts) {
    this.root = root;
    this.project = project;
    this.disposable = disposable;
    this.store = new StateStore(root.resolve(".idea"), "project");
    for (Layout layout : layouts) {
      ModuleImpl module = new ModuleImpl(this, layout);
      Disposer.register(disposable, module);
      modules.add(module);
    }
  }

  /**
   * Opens the directory as a project, booting the application first if needed.
   */
  public static @NotNull Project open(@NotNull Path directory) {
    Host.boot();
    Path root = directory.toAbsolutePath().normalize();
    List<Layout> layouts = scan(root);

    CompilerConfiguration configuration = Host.configuration(String.valueOf(root.getFileName()));
    configuration.put(JVMConfigurationKeys.JDK_HOME, new File(System.getProperty("java.home")));
    JvmContentRootsKt.configureJdkClasspathRoots(configuration);
    for (Layout layout : layouts) {
      for (Root sourceRoot : layout.roots()) {
        JvmContentRootsKt.addJavaSourceRoot(configuration, new File(sourceRoot.path()));
      }
    }
    for (Path kotlinFile : kotlinFiles(root, layouts)) {
      ContentRootsKt.addKotlinSourceRoot(configuration, kotlinFile.toString());
    }
    Disposable disposable = Disposer.newDisposable(Host.getRootDisposable(), "project " + root);
    // The model's file index goes in before the environment is configured, so that everything
    // built while configuring it (the PSI manager among others) takes the model's index.
    KotlinCoreEnvironment.ProjectEnvironment projectEnvironment = new KotlinCoreEnvironment.ProjectEnvironment(disposable,
        KotlinCoreEnvironment.Companion.getOrCreateApplicationEnvironmentForProduction(Host.getRootDisposable(), configuration),
        configuration);
    ProjectModel model = new ProjectModel(root, projectEnvironment.getProject(), disposable, layouts);
    model.registerServices();
    // Creating the environment reads the Kotlin files' PSI: inside a read action.
    ApplicationManager.getApplication().runReadAction((Computable<KotlinCoreEnvironment>) () ->
        KotlinCoreEnvironment.createForProduction(projectEnvironment, configuration, EnvironmentConfigFiles.JVM_CONFIG_FILES));
    Registrar.registerProject(Host.getPlugins(), Host.getPluginClasses(), model.project, model.store);
    OPEN.add(model);
    return model.project;
  }

  /**
   * The model of a project the stand-in opened.
   */
  public static @NotNull ProjectModel of(@NotNull Project project) {
    ProjectModel model = project.getService(ProjectModel.class);
    if (model == null) {
      throw new IllegalStateException(project + " was not opened by the stand-in");
    }
    return model;
  }

  /** The models of the open projects, in opening order. */
  public static @NotNull List<ProjectModel> openModels() {
    return List.copyOf(OPEN);
  }

  /**
   * Saves the project's state, forgets the project and disposes it.
   */
  public void close() {
    store.save();
    OPEN.remove(this);
    Disposer.dispose(disposable);
  }

  /** Writes the state of the project's persistent components. */
  public void saveState() {
    store.save();
  }

  private void registerServices() {
    project.putUserData(ROOT, root);
    project.registerService(ProjectModel.class, this);
    FileIndexFacade facade = new Facade();
    replace(FileIndexFacade.class, facade);
    replace(ProjectScopeBuilder.class, new CoreProjectScopeBuilder(project, facade));
    project.registerService(ProjectFileIndex.class, this);
    project.registerService(ProjectRootManager.class, new ProjectRootManager(this));
    project.registerService(ModuleManager.class, new ModuleManager(this));
    project.registerService(StartupManager.class, new StartupManager());
    project.registerService(PsiTodoSearchHelper.class, new PsiTodoSearchHelper());
    project.registerService(PsiSearchHelper.class, new PsiSearchHelper(project));
    project.registerService(PsiShortNamesCache.class, new PsiShortNamesCache(project));
    project.registerService(ClassHierarchy.class, new ClassHierarchy(project));
  }

  private <T> void replace(Class<T> type, T instance) {
    project.getPicoContainer().unregisterComponent(type.getName());
    project.registerService(type, instance);
  }

  public @NotNull MockProject getProject() {
    return project;
  }

  public @NotNull Path getRoot() {
    return root;
  }

  /** The project folder. */
  public @Nullable VirtualFile getRootDirectory() {
    return LocalFileSystem.getInstance().findFileByNioFile(root);
  }

  public @NotNull List<ModuleImpl> getModules() {
    return List.copyOf(modules);
  }

  // --- the file index --------------------------------------------------------------------------

  /** The innermost module folder holding the path, excluded or not. */
  private @Nullable ModuleImpl owner(String path) {
    ModuleImpl best = null;
    for (ModuleImpl module : modules) {
      if (isUnder(path, module.getRootPath())
          && (best == null || module.getRootPath().length() > best.getRootPath().length())) {
        best = module;
      }
    }
    return best;
  }

  private static boolean isUnder(String path, String directory) {
    return path.equals(directory) || path.startsWith(directory.endsWith("/") ? directory : directory + "/");
  }

  private static @Nullable String localPath(VirtualFile file) {
    return file.isInLocalFileSystem() ? file.getPath() : null;
  }

  @Override
  public boolean isExcluded(@NotNull VirtualFile file) {
    String path = localPath(file);
    ModuleImpl module = path == null ? null : owner(path);
    return module != null && module.getExcludedPaths().stream().anyMatch(excluded -> isUnder(path, excluded));
  }

  @Override
  public boolean isInContent(@NotNull VirtualFile file) {
    return getModuleForFile(file) != null;
  }

  @Override
  public @Nullable Module getModuleForFile(@NotNull VirtualFile file) {
    String path = localPath(file);
    ModuleImpl module = path == null ? null : owner(path);
    return module == null || isExcluded(file) ? null : module;
  }

  private @Nullable Root rootFor(VirtualFile file) {
    String path = localPath(file);
    ModuleImpl module = path == null || isExcluded(file) ? null : owner(path);
    Root best = null;
    if (module != null) {
      for (Root candidate : module.getRoots()) {
        if (isUnder(path, candidate.path()) && (best == null || candidate.path().length() > best.path().length())) {
          best = candidate;
        }
      }
    }
    return best;
  }

  @Override
  public @Nullable VirtualFile getSourceRootForFile(@NotNull VirtualFile file) {
    Root found = rootFor(file);
    return found == null ? null : LocalFileSystem.getInstance().findFileByPath(found.path());
  }

  @Override
  public @Nullable VirtualFile getContentRootForFile(@NotNull VirtualFile file) {
    Module module = getModuleForFile(file);
    return module == null ? null : LocalFileSystem.getInstance().findFileByPath(((ModuleImpl) module).getRootPath());
  }

  @Override
  public boolean isInSourceContent(@NotNull VirtualFile file) {
    return rootFor(file) != null;
  }

  @Override
  public boolean isInSource(@NotNull VirtualFile file) {
    return isInSourceContent(file);
  }

  @Override
  public boolean isInTestSourceContent(@NotNull VirtualFile file) {
    Root found = rootFor(file);
    return found != null && found.test();
  }

  /** The model has no generated source roots. */
  @Override
  public boolean isInGeneratedSources(@NotNull VirtualFile file) {
    return false;
  }

  /** Files outside the local file system are the JDK's classes. */
  @Override
  public boolean isInLibrary(@NotNull VirtualFile file) {
    return !file.isInLocalFileSystem();
  }

  @Override
  public boolean iterateContent(@NotNull ContentIterator processor) {
    VirtualFile directory = getRootDirectory();
    return directory == null || iterateContentUnderDirectory(directory, processor);
  }

  @Override
  public boolean iterateContentUnderDirectory(@NotNull VirtualFile directory, @NotNull ContentIterator processor) {
    boolean[] completed = {true};
    VfsUtilCore.visitChildrenRecursively(directory, new VirtualFileVisitor<Void>() {
      @Override
      public @NotNull Result visitFileEx(@NotNull VirtualFile file) {
        if (isExcluded(file)) {
          return SKIP_CHILDREN;
        }
        if (isInContent(file) && !processor.processFile(file)) {
          completed[0] = false;
          return skipTo(directory);
        }
        return CONTINUE;
      }
    });
    return completed[0];
  }

  /** Every file (not folder) in the project's content. */
  public @NotNull List<VirtualFile> contentFiles() {
    List<VirtualFile> files = new ArrayList<>();
    iterateContent(file -> {
      if (!file.isDirectory()) {
        files.add(file);
      }
      return true;
    });
    return files;
  }

  /** The existing source and test root folders of all modules. */
  public @NotNull VirtualFile[] contentSourceRoots() {
    List<VirtualFile> roots = new ArrayList<>();
    for (ModuleImpl module : modules) {
      roots.addAll(List.of(ModuleRootManager.getInstance(module).getSourceRoots(true)));
    }
    return roots.toArray(VirtualFile.EMPTY_ARRAY);
  }

  // --- the layout ------------------------------------------------------------------------------

  /**
   * A module's folder, name, source and test roots and excluded folders, as system-independent
   * paths.
   */
  public record Layout(@NotNull String name, @NotNull String root, @NotNull List<Root> roots,
      @NotNull List<String> excluded) {
  }

  /**
   * A source root or (test = true) a test root.
   */
  public record Root(@NotNull String path, boolean test) {
  }

  /**
   * Finds the modules below the project folder.
   */
  static @NotNull List<Layout> scan(@NotNull Path projectRoot) {
    List<Path> folders = new ArrayList<>();
    folders.add(projectRoot);
    try {
      Files.walkFileTree(projectRoot, new SimpleFileVisitor<>() {
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) {
          if (!dir.equals(projectRoot) && EXCLUDED.contains(String.valueOf(dir.getFileName()))) {
            return FileVisitResult.SKIP_SUBTREE;
          }
          if (!dir.equals(projectRoot) && BUILD_FILES.stream().anyMatch(build -> Files.isRegularFile(dir.resolve(build)))) {
            folders.add(dir);
          }
          return FileVisitResult.CONTINUE;
        }
      });
    }
    catch (IOException e) {
      throw new IllegalStateException("Cannot read the project folder " + projectRoot, e);
    }
    Set<String> names = new HashSet<>();
    List<Layout> layouts = new ArrayList<>();
    for (Path folder : folders) {
      List<Root> roots = new ArrayList<>();
      for (String source : List.of("src/main/java", "src/main/kotlin")) {
        if (Files.isDirectory(folder.resolve(source))) {
          roots.add(new Root(path(folder.resolve(source)), false));
        }
      }
      for (String test : List.of("src/test/java", "src/test/kotlin")) {
        if (Files.isDirectory(folder.resolve(test))) {
          roots.add(new Root(path(folder.resolve(test)), true));
        }
      }
      if (roots.isEmpty() && folders.stream().noneMatch(other -> !other.equals(folder) && other.startsWith(folder))) {
        roots.add(new Root(path(folder), false));
      }
      List<String> excluded = EXCLUDED.stream().sorted().map(folder::resolve).map(ProjectModel::path).toList();
      String name = String.valueOf(folder.getFileName());
      if (!names.add(name)) {
        name = path(projectRoot.relativize(folder));
        names.add(name);
      }
      layouts.add(new Layout(name, path(folder), List.copyOf(roots), excluded));
    }
    return layouts;
  }

  /**
   * The Kotlin files of the project's content (scripts left out), for the core environment.
   */
  private static List<Path> kotlinFiles(Path projectRoot, List<Layout> layouts) {
    Set<String> excluded = new HashSet<>();
    layouts.forEach(layout -> excluded.addAll(layout.excluded()));
    List<Path> files = new ArrayList<>();
    try {
      Files.walkFileTree(projectRoot, new SimpleFileVisitor<>() {
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) {
          return excluded.contains(path(dir)) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
          if (file.toString().endsWith(".kt")) {
            files.add(file);
          }
          return FileVisitResult.CONTINUE;
        }
      });
    }
    catch (IOException e) {
      throw new IllegalStateException("Cannot read the project folder " + projectRoot, e);
    }
    return files;
  }

  private static String path(Path path) {
    return path.toString().replace(File.separatorChar, '/');
  }

  /**
   * The core's file index facade answering from the model, so that the project scope, the
   * "in project" checks and the module of a file follow the model.
   */
  private final class Facade extends FileIndexFacade {

    Facade() {
      super(project);
    }

    @Override
    public boolean isInContent(@NotNull VirtualFile file) {
      return ProjectModel.this.isInContent(file);
    }

    @Override
    public boolean isInSource(@NotNull VirtualFile file) {
      return isInSourceContent(file) || isInLibrarySource(file);
    }

    @Override
    public boolean isInSourceContent(@NotNull VirtualFile file) {
      return ProjectModel.this.isInSourceContent(file);
    }

    @Override
    public boolean isInLibrary(@NotNull VirtualFile file) {
      return ProjectModel.this.isInLibrary(file);
    }

    @Override
    public boolean isInLibraryClasses(@NotNull VirtualFile file) {
      return ProjectModel.this.isInLibrary(file);
    }

    @Override
    public boolean isInLibrarySource(@NotNull VirtualFile file) {
      return false;
    }

    @Override
    public boolean isExcludedFile(@NotNull VirtualFile file) {
      return isExcluded(file);
    }

    @Override
    public boolean isUnderIgnored(@NotNull VirtualFile file) {
      return false;
    }

    @Override
    public @Nullable Module getModuleForFile(@NotNull VirtualFile file) {
      return ProjectModel.this.getModuleForFile(file);
    }

    @Override
    public @NotNull ModificationTracker getRootModificationTracker() {
      return ModificationTracker.NEVER_CHANGED;
    }

    @Override
    public @NotNull Collection<Object> getUnloadedModuleDescriptions() {
      return List.of();
    }
  }
}
