/*
 * Builds class-level and package-level dependency graphs from the traversed files of a run, then
 * answers queries on them. build passes each file to a FileCollector, which sends Java files to a
 * DependencyCollector visitor and other files to their LanguageSupport; both report back through
 * addNamedClass and addUse. Each new edge is written once into several maps at the same time:
 * forward, reverse, with and without tests, and per package. While a file is being collected, its
 * insertions and looked-up class facts wait in a FileAttempt and are applied when the file ends.
 * Transitive counts, components and level orders come from ComponentGraph instances, each given
 * one of the successor methods below.
 */
package stau.metro.metrics.dependency;

import com.intellij.ide.highlighter.JavaFileType;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.util.PsiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.DependencySink;
import stau.metro.core.LanguageSupport;
import stau.metro.core.RunContext;
import stau.metro.core.RunInput;
import stau.metro.i18n.MetroBundle;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.ElementLocation;
import stau.metro.metrics.psi.TestSources;
import stau.metro.run.SmartReadAction;
import stau.metro.run.TraversedFiles;

public class DependencyMap implements DependencySink {
    private static final Logger LOG = Logger.getInstance(DependencyMap.class);

    /**
     * Run input keyed "dependencyMap"; its factory builds a plain DependencyMap for the run
     * context.
     */
    public static final RunInput<DependencyMap> INPUT = RunInput.of("dependencyMap", context -> build(context, DependencyMap::new));

    /**
     * The dependency nodes of non-Java classes, as given by their language support.
     */
    private final Map<PsiClass, PsiClass> nodes = new HashMap<>();
    /**
     * The map that stores dependencies between classes.
     */
    private final Map<PsiClass, Set<PsiClass>> dependencies = new HashMap<>();
    /**
     * Classes indexed by their top-level class.
     */
    private final Map<PsiClass, Set<PsiClass>> classesByTopLevelClass = new HashMap<>();
    /**
     * The components of the dependencies between top-level classes, for the results
     * {@link #calculateStronglyConnectedComponents}, {@link #calculateLevelOrder},
     * and {@link #calculateAdjustedLevelOrder}.
     */
    private final ComponentGraph<PsiClass> classComponents = new ComponentGraph<>(this::topLevelSuccessors);

    /**
     * The packages each class depends on.
     */
    private final Map<PsiClass, Set<PsiPackage>> packageDependencies = new HashMap<>();
    /**
     * The map that stores dependencies between packages.
     */
    private final Map<PsiPackage, Set<PsiPackage>> packageToPackageDependencies = new HashMap<>();
    /**
     * The components of {@link #packageToPackageDependencies}, for the results
     * {@link #calculateStronglyConnectedPackageComponents}, {@link #calculatePackageLevelOrder},
     * and {@link #calculatePackageAdjustedLevelOrder}.
     */
    private final ComponentGraph<PsiPackage> packageComponents = new ComponentGraph<>(this::calculatePackageToPackageDependencies);

    /**
     * The map that stores dependents between classes, leaving out test classes that use non-test classes.
     */
    private final Map<PsiClass, Set<PsiClass>> dependents = new HashMap<>();
    /**
     * The map that stores dependents between classes (including tests).
     */
    private final Map<PsiClass, Set<PsiClass>> dependentsWithTests = new HashMap<>();
    /**
     * The data of its associated class: its package and whether it resides in the test part of the source space. 
     */
    private final Map<PsiClass, ClassFacts> classFacts = new HashMap<>();
    /**
     * The packages of each class's dependents.
     */
    private final Map<PsiClass, Set<PsiPackage>> packageDependents = new HashMap<>();
    /**
     * The map that stores dependents between packages.
     */
    private final Map<PsiPackage, Set<PsiPackage>> packageToPackageDependents = new HashMap<>();

    /**
     * The file being collected at the moment; its insertions are buffered until the file ends.
     */
    private FileAttempt attempt = null;

    /**
     * The components of {@link #dependencies}, for {@link #calculateTransitiveDependencies}.
     */
    private final ComponentGraph<PsiClass> dependencyComponents = new ComponentGraph<>(this::calculateDependencies);
    /**
     * The components of {@link #dependents}, for {@link #calculateTransitiveDependents}.
     */
    private final ComponentGraph<PsiClass> dependentComponents = new ComponentGraph<>(this::calculateDependents);
    /**
     * The components of {@link #dependentsWithTests}, for {@link #calculateTransitiveDependentsWithTests}.
     */
    private final ComponentGraph<PsiClass> dependentWithTestsComponents = new ComponentGraph<>(this::calculateDependentsWithTests);
    /**
     * The components of {@link #packageToPackageDependents}, for {@link #calculateTransitivePackageDependents}.
     */
    private final ComponentGraph<PsiPackage> packageDependentComponents = new ComponentGraph<>(this::calculatePackageToPackageDependents);

    /**
     * The supplier decides which instance gets filled, so a subclass that overrides lookUpFacts is
     * used for every lookup made during collection.
     */
    static DependencyMap build(RunContext context, Supplier<DependencyMap> newMap) {
        DependencyMap dependencyMap = newMap.get();
        FileCollector collector = new FileCollector(dependencyMap, context);
        try {
            for (VirtualFile virtualFile : context.getTraversedFiles()) {
                // Files are processed strictly one after another, because only one FileAttempt can
                // be open at a time.
                collector.process(virtualFile);
            }
        } finally {
            // Drop any attempt left by a file whose collection was aborted.
            dependencyMap.attempt = null;
            // Runs even when cancellation or an error that was thrown again ends the loop; a
            // rethrown error leaves its file's attempt unended, and setting it to null above
            // discards those buffered insertions.
            collector.warnIfSeveralFailures();
        }
        return dependencyMap;
    }

    /**
     * Collects the dependencies of the traversed files one by one.
     */
    private static final class FileCollector {
        private final DependencyMap dependencyMap;
        private final Project project;
        private final PsiManager psiManager;
        /**
         * May be null when no indicator is running, hence the check in process.
         */
        private final ProgressIndicator progressIndicator = ProgressManager.getInstance().getProgressIndicator();
        /**
         * Counts files whose collection failed; it is only increased in logFailure.
         */
        private int failures = 0;

        FileCollector(DependencyMap dependencyMap, RunContext context) {
            this.dependencyMap = dependencyMap;
            this.project = context.getProject();
            this.psiManager = PsiManager.getInstance(project);
        }

        void process(VirtualFile virtualFile) {
            if (progressIndicator != null) {
                progressIndicator.setText(MetroBundle.message("building.dependency.structure.progress.string", virtualFile.getName()));
            }
            // Java files are recognised by file type alone; any other file is opened only if at
            // least one LanguageSupport says it may handle it, and is otherwise skipped without a
            // trace.
            if (virtualFile.getFileType() == JavaFileType.INSTANCE) {
                SmartReadAction.run(project, () -> collectFile(virtualFile, false, () -> collect(virtualFile)));
            } else if (anySupportMayHandle(virtualFile)) {
                SmartReadAction.run(project, () -> collectFile(virtualFile, true, () -> collectInLanguage(virtualFile)));
            }
        }

        /**
         * Collects one file within its own attempt; other failures than cancellation, and than a stack overflow
         * in a Java file, are logged and do not stop the other files.
         */
        private void collectFile(VirtualFile virtualFile, boolean inLanguage, Runnable collection) {
            // Opened before the collection runs, so every addNamedClass and addUse call made
            // during it is buffered rather than applied at once.
            FileAttempt fileAttempt = dependencyMap.beginFile();
            Throwable failure = null;
            try {
                collection.run();
            } catch (RuntimeException | StackOverflowError e) {
                // Control-flow and cancellation exceptions stop the whole build; a
                // StackOverflowError is rethrown for Java files but treated as an ordinary
                // per-file failure for other languages. A rethrown exception skips endFile, so
                // that file contributes nothing.
                if (e instanceof ControlFlowException
                        || e instanceof CancellationException
                        || (e instanceof StackOverflowError && !inLanguage)) {
                    throw e;
                }
                // If the run was cancelled in the meantime, this throws, and the failure is
                // neither ended nor logged.
                ProgressManager.checkCanceled();
                failure = e;
            }
            // Effectively final copy, so the lambda below can capture it.
            Throwable fileFailure = failure;
            // Replaying the buffered insertions cannot be interrupted by cancellation partway
            // through, so the forward, reverse and package maps of each edge are updated together.
            ProgressManager.getInstance().executeNonCancelableSection(() -> {
                // Whatever the file had registered before a failure is kept.
                dependencyMap.endFile(fileAttempt);
                // Failures are logged only after the partial results have been applied.
                if (fileFailure != null) {
                    logFailure(virtualFile, fileFailure);
                }
            });
        }

        private static boolean anySupportMayHandle(VirtualFile virtualFile) {
            // Returns on the first extension that accepts the file; with no extensions registered,
            // the answer is false.
            for (LanguageSupport support : LanguageSupport.EXTENSION_POINT_NAME.getExtensionList()) {
                if (support.mayHandle(virtualFile)) {
                    return true;
                }
            }
            return false;
        }

        private void collectInLanguage(VirtualFile virtualFile) {
            PsiFile file = psiManager.findFile(virtualFile);
            if (file == null || !TraversedFiles.isTraversable(file)) return;

            // The support is chosen from the PSI file. That can differ from the one that matched
            // in anySupportMayHandle, so mayHandle is checked again.
            LanguageSupport support = LanguageSupport.forFile(file);
            if (support == null || !support.mayHandle(virtualFile)) return;

            // The support reports named classes and uses through this map as its DependencySink.
            support.collectDependencies(file, dependencyMap);
        }

        private void collect(VirtualFile virtualFile) {
            PsiFile file = psiManager.findFile(virtualFile);
            // Only real PsiJavaFile instances are visited, whatever the file type said.
            if (!(file instanceof PsiJavaFile) || !TraversedFiles.isTraversable(file)) return;

            dependencyMap.collect(file);
        }

        /**
         * Logs the first failure as an error and the later ones as debugging messages.
         */
        private void logFailure(VirtualFile virtualFile, Throwable e) {
            String message = "Dependency map failed on " + virtualFile.getPath();
            // The pre-increment makes the first failure count as 1 and log as an error; for
            // example, a second failure brings failures to 2 and logs at debug level.
            if (++failures == 1) {
                LOG.error(message, e);
            } else {
                LOG.debug(message, e);
            }
        }

        /**
         * Several files can fail for the same cause, yet only the first one has its stack trace logged; this is
         * the only hint that other files have failed as well.
         */
        private void warnIfSeveralFailures() {
            // For example, three failing files give one error, two debug messages and this warning
            // reporting 3.
            if (failures > 1) {
                LOG.warn("Dependency map failed on " + failures + " files; only the first failure was logged with its stack trace");
            }
        }
    }

    /**
     * Buffer for one file, created by beginFile and emptied into the maps by endFile.
     */
    private static final class FileAttempt {
        /**
         * The structural changes buffered for the file, applied when it ends.
         */
        final List<Runnable> insertions = new ArrayList<>();
        /**
         * The lookups made for the file, merged into {@link #classFacts} when it ends.
         */
        final Map<PsiClass, ClassFacts> facts = new HashMap<>();
        /**
         * A mirror of {@link #dependencies} for the file's edges only, to recognise these edges as already known
         * throughout the file.
         */
        final Map<PsiClass, Set<PsiClass>> dependencies = new HashMap<>();
    }

    /**
     * Cached per class so that the package and test lookups happen at most once per class in a
     * build.
     */
    record ClassFacts(PsiPackage aPackage, boolean isTest) {
    }

    /**
     * Starts buffering the insertions of a new file.
     */
    private FileAttempt beginFile() {
        // Replaces any previous attempt, so nesting two files is not supported.
        attempt = new FileAttempt();
        return attempt;
    }

    private void endFile(FileAttempt completed) {
        // Cleared first, so calls made after this point are applied directly instead of being
        // buffered into a finished attempt.
        attempt = null;
        // Insertions are replayed in the order they were recorded; they write straight into the
        // maps and do not go through insert again.
        completed.insertions.forEach(Runnable::run);
        // Facts looked up during the file become visible to all later files.
        classFacts.putAll(completed.facts);
    }

    /**
     * @param aClass the considering class
     * @return a set of classes those call the given class
     */
    public Set<PsiClass> calculateDependents(PsiClass aClass) {
        // Unknown classes give an empty set, never null; the same holds for every targetsOf reader
        // below.
        return targetsOf(dependents, aClass);
    }

    /**
     * @param aClass the considering class
     * @return a set of classes those call the given class (including classes placed under the test folder)
     */
    public Set<PsiClass> calculateDependentsWithTests(PsiClass aClass) {
        return targetsOf(dependentsWithTests, aClass);
    }

    /**
     * @param aClass the considering class
     * @return a set of packages those call the given class
     */
    public Set<PsiPackage> calculatePackageDependents(PsiClass aClass) {
        return targetsOf(packageDependents, aClass);
    }

    /**
     * @param aPackage the considering package
     * @return a set of packages those call the given package
     */
    public Set<PsiPackage> calculatePackageToPackageDependents(PsiPackage aPackage) {
        return targetsOf(packageToPackageDependents, aPackage);
    }

    /**
     * @param aClass the considering class
     * @return the total number of classes those call the given class at any level
     */
    public int calculateTransitiveDependents(PsiClass aClass) {
        // Counted by dependentComponents, whose successor function is calculateDependents, so
        // dependents that are test classes using non-test classes are not followed.
        return dependentComponents.reachableCount(aClass);
    }

    /**
     * @param aClass the considering class
     * @return the total number of classes those call the given class at any level (including
     * classes placed under the test folder)
     */
    public int calculateTransitiveDependentsWithTests(PsiClass aClass) {
        // Same as above, but walking dependentsWithTests, so test classes are included.
        return dependentWithTestsComponents.reachableCount(aClass);
    }

    /**
     * @param aPackage the considering package
     * @return the total number of packages those call the given package at any level
     */
    public int calculateTransitivePackageDependents(PsiPackage aPackage) {
        // Walks packageToPackageDependents, which holds edges between distinct non-test packages
        // only.
        return packageDependentComponents.reachableCount(aPackage);
    }

    /**
     * A reader of pre-analysed results.
     *
     * @param aClass the considering class
     * @return a set of classes the given class calls
     */
    public Set<PsiClass> calculateDependencies(PsiClass aClass) {
        return targetsOf(dependencies, aClass);
    }

    /**
     * A reader of pre-analysed results.
     *
     * @param aClass the considering class
     * @return the total number of classes the given class calls at any level
     */
    public int calculateTransitiveDependencies(PsiClass aClass) {
        // Walks the class-level dependencies map through dependencyComponents; nested classes stay
        // separate nodes here, unlike in classComponents.
        return dependencyComponents.reachableCount(aClass);
    }

    /**
     * The dependencies of a top-level class and its nested classes, mapped to their top-level classes.
     */
    private Set<PsiClass> topLevelSuccessors(PsiClass topLevelClass) {
        // Falls back to the class alone when it was never registered as a named class.
        Set<PsiClass> members = classesByTopLevelClass.getOrDefault(topLevelClass, Set.of(topLevelClass));
        Set<PsiClass> successors = new LinkedHashSet<>();
        for (PsiClass member : members) {
            for (PsiClass dependency : calculateDependencies(member)) {
                // For example, if Outer.Inner uses Other.Nested and Outer, the successors become
                // {Other, Outer}; removing Outer below leaves {Other}.
                successors.add(topLevelOf(dependency));
            }
        }
        // A top-level class is no dependency of itself.
        successors.remove(topLevelClass);
        return successors;
    }

    /**
     * @return the top-level class of {@code aClass} if it is a nested one, or {@code aClass} otherwise
     */
    private static PsiClass topLevelOf(PsiClass aClass) {
        // When getTopLevelClass returns null, the class is treated as its own top-level class.
        PsiClass topLevelClass = PsiUtil.getTopLevelClass(aClass);
        return topLevelClass == null ? aClass : topLevelClass;
    }

    /**
     * A reader of pre-analysed results.
     *
     * @param aClass the considering class; it's an outer class or an inner one
     * @return a set of outer classes
     */
    public Set<PsiClass> calculateStronglyConnectedComponents(PsiClass aClass) {
        // A nested class is mapped to its top-level class first, so Outer.Inner and Outer always
        // report the same component.
        return classComponents.component(topLevelOf(aClass)).members();
    }

    /**
     * A reader of pre-analysed results.
     *
     * @param aClass the considering class
     * @return a level order
     */
    public int calculateLevelOrder(PsiClass aClass) {
        return classComponents.component(topLevelOf(aClass)).levelOrder();
    }

    /**
     * A reader of pre-analysed results.
     *
     * @param aClass the considering class
     * @return a level order
     */
    public int calculateAdjustedLevelOrder(PsiClass aClass) {
        return classComponents.component(topLevelOf(aClass)).adjustedLevelOrder();
    }

    /**
     * A reader of pre-analysed results.
     *
     * @param aClass the considering class
     * @return a set of packages the given class calls
     */
    public Set<PsiPackage> calculatePackageDependencies(PsiClass aClass) {
        return targetsOf(packageDependencies, aClass);
    }

    /**
     * A reader of pre-analysed results.
     *
     * @param aPackage the considering package
     * @return the total number of packages the given package calls at any level
     */
    public int calculateTransitivePackageDependencies(PsiPackage aPackage) {
        // Counted by packageComponents over calculatePackageToPackageDependencies, so test
        // packages and edges inside a single package are never followed.
        return packageComponents.reachableCount(aPackage);
    }

    /**
     * A reader of pre-analysed results.
     *
     * @param aPackage the considering package
     * @return the set of packages in the component of the given package
     */
    public Set<PsiPackage> calculateStronglyConnectedPackageComponents(PsiPackage aPackage) {
        return packageComponents.component(aPackage).members();
    }

    /**
     * A reader of pre-analysed results.
     *
     * @param aPackage the considering package
     * @return a level order
     */
    public int calculatePackageLevelOrder(PsiPackage aPackage) {
        return packageComponents.component(aPackage).levelOrder();
    }

    /**
     * A reader of pre-analysed results.
     *
     * @param aPackage the considering package
     * @return a level order
     */
    public int calculatePackageAdjustedLevelOrder(PsiPackage aPackage) {
        return packageComponents.component(aPackage).adjustedLevelOrder();
    }

    /**
     * A reader of pre-analysed results.
     *
     * @param aPackage the considering package
     * @return a set of packages the given package calls
     */
    public Set<PsiPackage> calculatePackageToPackageDependencies(PsiPackage aPackage) {
        return targetsOf(packageToPackageDependencies, aPackage);
    }

    /**
     * Whether the class has been registered as a named class.
     */
    public boolean isAnalysed(PsiClass aClass) {
        // True only if this exact class was stored under its top-level class by addNamedClass.
        return classesByTopLevelClass.getOrDefault(topLevelOf(aClass), Set.of()).contains(aClass);
    }

    /**
     * Collects the dependencies within the given element.
     *
     * @param element a PsiElement
     */
    public void collect(PsiElement element) {
        // The visitor reports what it finds back through this map's DependencySink methods, so
        // those reports are buffered when a file attempt is open.
        element.accept(new DependencyCollector(this));
    }

    /**
     * Registers the class's node under its top-level class.
     *
     * @param aClass a class
     */
    @Override
    public void addNamedClass(@NotNull PsiClass aClass) {
        // Non-Java classes are first mapped to their dependency node, so the node is what gets
        // registered, not necessarily aClass itself.
        PsiClass node = nodeOf(aClass);
        PsiClass topLevelClass = topLevelOf(node);
        // Buffered like any edge, so a named class registered during a file appears in
        // classesByTopLevelClass only once that file ends.
        insert(() -> add(topLevelClass, node, classesByTopLevelClass));
    }

    /**
     * Records a use of one class by another. Compiled and unnamed classes are skipped.
     */
    @Override
    public void addUse(@NotNull PsiClass dependent, @NotNull PsiClass used) {
        // Only the used side is filtered; a compiled or unnamed dependent still records edges.
        if (ClassTraits.isCompiled(used) || ClassTraits.isUnnamed(used)) return;

        PsiClass dependentNode = nodeOf(dependent);
        // The self-edge check below compares nodes, so two classes mapped to the same node produce
        // no edge between them.
        PsiClass usedNode = nodeOf(used);

        // A node does not depend on itself.
        if (usedNode.equals(dependentNode)) return;

        addDependency(dependentNode, usedNode);
    }

    private PsiClass nodeOf(PsiClass aClass) {
        // Java classes are their own node and are never stored in nodes.
        if (aClass.getLanguage().isKindOf(JavaLanguage.INSTANCE)) return aClass;

        // Other languages may map a class to another node.
        return nodes.computeIfAbsent(aClass, DependencyMap::computeNodeOf);
    }

    private static PsiClass computeNodeOf(PsiClass aClass) {
        // The support is found through the navigation element's file; with no file or no support,
        // the class is its own node.
        PsiFile file = aClass.getNavigationElement().getContainingFile();
        LanguageSupport support = file == null ? null : LanguageSupport.forFile(file);
        return support == null ? aClass : support.dependencyNodeOf(aClass);
    }

    /**
     * Records an edge once, together with its reverse and its package edges.
     */
    private void addDependency(@NotNull PsiClass dependent, @NotNull PsiClass dependency) {
        // Each edge is processed once per build, whether it was seen in an earlier file or earlier
        // in the current one.
        if (isRegistered(dependent, dependency)) return;
        // Written immediately rather than buffered, so the next addUse in the same file already
        // sees the edge.
        if (attempt != null) add(dependent, dependency, attempt.dependencies);

        // Facts are looked up now, while collecting, so the buffered insertion below needs only
        // the values it captures.
        ClassFacts dependentFacts = factsOf(dependent);
        ClassFacts dependencyFacts = factsOf(dependency);
        PsiPackage dependentPackage = dependentFacts.aPackage();
        PsiPackage dependencyPackage = dependencyFacts.aPackage();
        boolean dependentIsTest = dependentFacts.isTest();
        // Example: a test class T using a non-test class M gives isDependent false, so the edge
        // goes only to dependencies, packageDependencies and dependentsWithTests. Example:
        // non-test a.A using non-test b.B gives betweenPackages true, adding a to b and b to a in
        // the package maps.
        boolean dependencyIsTest = dependencyFacts.isTest();
        // A test class using a non-test class counts among the dependents with tests only.
        boolean isDependent = !dependentIsTest || dependencyIsTest;
        // Package-to-package edges link distinct packages of non-test classes only.
        boolean betweenPackages = isDependent
                && dependentPackage != null
                && dependencyPackage != null
                && !dependentPackage.equals(dependencyPackage)
                && !dependentIsTest
                && !dependencyIsTest;

        insert(() -> {
            add(dependent, dependency, dependencies);
            if (dependencyPackage != null) add(dependent, dependencyPackage, packageDependencies);
            add(dependency, dependent, dependentsWithTests);
            // Every step below is skipped for a test class using a non-test class.
            if (!isDependent) return;

            add(dependency, dependent, dependents);
            // A class with no package still gets its class edges, but no package edge on that
            // side.
            if (dependentPackage != null) add(dependency, dependentPackage, packageDependents);
            if (betweenPackages) {
                add(dependentPackage, dependencyPackage, packageToPackageDependencies);
                add(dependencyPackage, dependentPackage, packageToPackageDependents);
            }
        });
    }

    /**
     * Outside a file (for example, collect called after build), changes take effect at once;
     * inside a file, they wait for endFile.
     */
    private void insert(Runnable insertion) {
        if (attempt == null) {
            insertion.run();
        } else {
            attempt.insertions.add(insertion);
        }
    }

    /**
     * Whether the edge is already known, in the map or in the current file.
     */
    private boolean isRegistered(PsiClass dependent, PsiClass dependency) {
        // Edges of the current file live only in attempt.dependencies until it ends, so both maps
        // must be checked.
        return contains(dependencies, dependent, dependency)
                || attempt != null && contains(attempt.dependencies, dependent, dependency);
    }

    private static boolean contains(Map<PsiClass, Set<PsiClass>> map, PsiClass dependent, PsiClass dependency) {
        Set<PsiClass> existing = map.get(dependent);
        return existing != null && existing.contains(dependency);
    }

    /**
     * Looked-up facts are kept in the current attempt while a file is being collected.
     */
    private ClassFacts factsOf(PsiClass aClass) {
        // Lookup order: committed facts, then the current file's facts, then a fresh lookup.
        ClassFacts known = classFacts.get(aClass);
        if (known != null) return known;

        if (attempt != null) {
            ClassFacts found = attempt.facts.get(aClass);
            if (found != null) return found;
        }

        // While a file is open, the new facts go to the attempt and reach classFacts only when
        // endFile merges them; if the file's attempt is discarded, they are looked up again later.
        ClassFacts looked = lookUpFacts(aClass);
        (attempt == null ? classFacts : attempt.facts).put(aClass, looked);
        return looked;
    }

    /**
     * @return the class's package and whether it is a test class
     */
    ClassFacts lookUpFacts(PsiClass aClass) {
        // Not private, so a subclass instance supplied to build can replace these lookups.
        return new ClassFacts(ElementLocation.packageOf(aClass), TestSources.isTest(aClass));
    }

    private static <K, V> void add(K k, V v, Map<K, Set<V>> m) {
        // The set is created on first use; adding a duplicate value changes nothing.
        m.computeIfAbsent(k, x -> new HashSet<>()).add(v);
    }

    private static <K, V> Set<V> targetsOf(Map<K, Set<V>> m, K key) {
        Set<V> existing = m.get(key);
        // Returns a read-only view rather than a copy, so later additions to the map show through
        // to callers who still hold it.
        return existing == null ? Collections.emptySet() : Collections.unmodifiableSet(existing);
    }
}
