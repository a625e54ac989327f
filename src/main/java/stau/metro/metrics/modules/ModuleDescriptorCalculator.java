/*
 * Measures one fact from each module's module-info descriptor and reports it per module; the
 * measure function passed to the constructor picks the fact. Scanning files only builds the list
 * of modules: each file registers its module, and production files that declare classes also add
 * their package name. At finish, each registered module's production descriptor is looked up,
 * measured and recorded. When the flag is set, the count of distinct production packages seen is
 * recorded alongside the value.
 */
package stau.metro.metrics.modules;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiJavaModule;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiPackageAccessibilityStatement;
import com.intellij.psi.PsiRequiresStatement;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.core.ResultSink;
import stau.metro.metrics.VisitingAccumulator;
import stau.metro.metrics.psi.ElementLocation;
import stau.metro.metrics.psi.TestSources;

final class ModuleDescriptorCalculator extends VisitingAccumulator {

  /**
   * Counts distinct package names, so a null name is dropped and a repeated name counts once;
   * OPENED_PACKAGES does the same for opens directives.
   */
  static final ToIntFunction<PsiJavaModule> EXPORTED_PACKAGES = m -> packageNames(m.getExports()).size();
  static final ToIntFunction<PsiJavaModule> OPENED_PACKAGES = m -> packageNames(m.getOpens()).size();
  /**
   * Counts every requires directive, whether transitive or not.
   */
  static final ToIntFunction<PsiJavaModule> REQUIRES = m -> (int) StreamSupport.stream(m.getRequires().spliterator(), false).count();
  static final ToIntFunction<PsiJavaModule> REQUIRES_TRANSITIVE = m -> {
    int count = 0;
    for (PsiRequiresStatement statement : m.getRequires()) {
      PsiModifierList modifiers = statement.getModifierList();
      // A statement without a modifier list cannot be counted as transitive, so it is skipped
      // rather than dereferenced.
      if (modifiers != null && modifiers.hasModifierProperty("transitive")) count++;
    }
    return count;
  };
  static final ToIntFunction<PsiJavaModule> OPEN_MODULE = m -> m.hasModifierProperty("open") ? 1 : 0;
  static final ToIntFunction<PsiJavaModule> USES = m -> (int) StreamSupport.stream(m.getUses().spliterator(), false).count();
  static final ToIntFunction<PsiJavaModule> PROVIDES = m -> (int) StreamSupport.stream(m.getProvides().spliterator(), false).count();

  private final ToIntFunction<PsiJavaModule> measure;
  private final boolean shareOfPackages;
  /**
   * Insertion ordered, so finish reports modules in the order their first file was seen; each set
   * holds the distinct package names of that module's production files.
   */
  private final Map<Module, Set<String>> packagesByModule = new LinkedHashMap<>();

  ModuleDescriptorCalculator(Metric metric, ToIntFunction<PsiJavaModule> measure, boolean shareOfPackages) {
    super(metric);
    this.measure = measure;
    this.shareOfPackages = shareOfPackages;
  }

  @Override
  protected boolean acceptsFile(@NotNull PsiFile file) {
    Module module = ElementLocation.moduleOf(file);
    if (module == null) return false;
    // The entry is created before any filtering, so a module with only test files or no classes is
    // still visited in finish, with an empty package set.
    Set<String> packages = packagesByModule.computeIfAbsent(module, m -> new HashSet<>());
    if (file instanceof PsiClassOwner classOwner
        && TestSources.isProductionCode(file)
        && classOwner.getClasses().length > 0) {
      packages.add(classOwner.getPackageName());
    }
    // Always false: a file's only use here is to register its module and package.
    return false;
  }

  @Override
  public void finish(@NotNull ResultSink sink) {
    for (Map.Entry<Module, Set<String>> entry : packagesByModule.entrySet()) {
      PsiJavaModule descriptor = descriptorOf(entry.getKey());
      // A module without a production descriptor gets no result at all, not a zero.
      if (descriptor == null) continue;
      int value = measure.applyAsInt(descriptor);
      if (shareOfPackages) {
        // For example, a descriptor exporting 3 packages in a module whose production files span 6
        // packages records 3 together with 6.
        sink.record(metric, entry.getKey(), value, entry.getValue().size());
      } else {
        sink.record(metric, entry.getKey(), value);
      }
    }
  }

  @Override
  protected PsiElementVisitor createVisitor() {
    return new PsiElementVisitor() {
    };
  }

  private @Nullable PsiJavaModule descriptorOf(Module module) {
    PsiManager psiManager = PsiManager.getInstance(context.getProject());
    // Passing false leaves test source roots out; the first root holding a module-info file with a
    // module declaration wins, and later roots are not read.
    for (VirtualFile root : ModuleRootManager.getInstance(module).getSourceRoots(false)) {
      VirtualFile descriptorFile = root.findChild(PsiJavaModule.MODULE_INFO_FILE);
      if (descriptorFile == null) continue;
      PsiFile psiFile = psiManager.findFile(descriptorFile);
      if (!(psiFile instanceof PsiJavaFile javaFile) || !TestSources.isProductionCode(javaFile)) continue;
      PsiJavaModule descriptor = javaFile.getModuleDeclaration();
      if (descriptor != null) return descriptor;
    }
    return null;
  }

  private static Set<String> packageNames(Iterable<PsiPackageAccessibilityStatement> statements) {
    Set<String> names = new HashSet<>();
    for (PsiPackageAccessibilityStatement statement : statements) {
      String name = statement.getPackageName();
      if (name != null) names.add(name);
    }
    return names;
  }
}
