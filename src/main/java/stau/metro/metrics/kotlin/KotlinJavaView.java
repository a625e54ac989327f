/*
 * Decides which metrics depend on a Kotlin file's Java view, and wraps measures and row
 * contributions so that they skip files without one. The three id sets are built once, when the
 * class loads, through ids. needs tests a metric against those sets and its declared inputs. The
 * wrappers forward their arguments unchanged only when KotlinFiles.hasJavaView accepts the file.
 * Otherwise they do nothing, so a file without a Java view writes nothing to the output or the
 * tally.
 */
package stau.metro.metrics.kotlin;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.LanguageMeasure;
import stau.metro.core.Metric;
import stau.metro.core.MetricDefinition;
import stau.metro.core.RowContribution;
import stau.metro.metrics.classes.ClassMetrics;
import stau.metro.metrics.dependency.DependencyMap;
import stau.metro.metrics.interfaces.InterfaceMetrics;
import stau.metro.metrics.methods.MethodMetrics;
import stau.metro.metrics.modules.ModuleMetrics;
import stau.metro.metrics.packages.PackageMetrics;
import stau.metro.metrics.project.ProjectMetrics;

/// The Java view of a Kotlin source file: which metrics need it, and wrappers that run a measure or
/// a contribution only for files that have one.
final class KotlinJavaView {
    /// The method, class and interface measures that need the Java view.
    private static final Set<String> MEASURES = ids(
        MethodMetrics.NUM_TIMES_CALLED, MethodMetrics.NUM_TIMES_CALLED_PRODUCT, MethodMetrics.NUM_TIMES_CALLED_TEST,
        MethodMetrics.NUM_OVERRIDES, MethodMetrics.NUM_IMPLEMENTATIONS, MethodMetrics.ACCESS_TO_FOREIGN_DATA,
        ClassMetrics.DEPTH_OF_INHERITANCE, ClassMetrics.NUM_CHILDREN, ClassMetrics.NUM_SUBCLASSES,
        ClassMetrics.NUM_INTERFACES_IMPLEMENTED,
        InterfaceMetrics.NUM_IMPLEMENTATIONS, InterfaceMetrics.NUM_SUBINTERFACES,
        ClassMetrics.CLASS_SIZE_OPERATIONS, ClassMetrics.NUM_OPERATIONS_ADDED,
        ClassMetrics.NUM_OPERATIONS_INHERITED, ClassMetrics.NUM_OPERATIONS_OVERRIDDEN,
        InterfaceMetrics.INTERFACE_SIZE_OPERATIONS,
        ClassMetrics.NUM_ATTRIBUTES_INHERITED, ClassMetrics.CLASS_SIZE_ATTRIBUTES,
        ClassMetrics.CLASS_SIZE_OPERATIONS_ATTRIBUTES,
        InterfaceMetrics.INTERFACE_SIZE_OPERATIONS_ATTRIBUTES,
        ClassMetrics.ACCESS_TO_FOREIGN_DATA,
        ClassMetrics.NUM_TEST_METHODS, ClassMetrics.NUM_TEST_ASSERTS);

    /// The package, module and project row contributions that need the Java view.
    private static final Set<String> CONTRIBUTIONS = ids(
        PackageMetrics.NUM_ROOT_CLASSES, PackageMetrics.NUM_ROOT_CLASSES_RECURSIVE,
        ModuleMetrics.NUM_ROOT_CLASSES, ProjectMetrics.NUM_ROOT_CLASSES,
        PackageMetrics.NUM_LEAF_CLASSES, PackageMetrics.NUM_LEAF_CLASSES_RECURSIVE,
        ModuleMetrics.NUM_LEAF_CLASSES, ProjectMetrics.NUM_LEAF_CLASSES,
        PackageMetrics.ENCAPSULATION_RATIO, ModuleMetrics.ENCAPSULATION_RATIO,
        PackageMetrics.NUM_TEST_CASES, PackageMetrics.NUM_TEST_CASES_RECURSIVE,
        ModuleMetrics.NUM_TEST_CASES, ProjectMetrics.NUM_TEST_CASES,
        PackageMetrics.NUM_TEST_METHODS, PackageMetrics.NUM_TEST_METHODS_RECURSIVE,
        ModuleMetrics.NUM_TEST_METHODS, ProjectMetrics.NUM_TEST_METHODS,
        PackageMetrics.NUM_TEST_ASSERTS, PackageMetrics.NUM_TEST_ASSERTS_RECURSIVE,
        ModuleMetrics.NUM_TEST_ASSERTS, ProjectMetrics.NUM_TEST_ASSERTS);

    /// Further metrics computed on the Java view.
    private static final Set<String> JAVA = ids(
        PackageMetrics.ABSTRACTNESS,
        ProjectMetrics.METHOD_HIDING_FACTOR,
        ProjectMetrics.ATTRIBUTE_HIDING_FACTOR,
        ProjectMetrics.METHOD_INHERITANCE_FACTOR,
        ProjectMetrics.ATTRIBUTE_INHERITANCE_FACTOR,
        ProjectMetrics.POLYMORPHISM_FACTOR);

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private KotlinJavaView() {
    }

    /// True when the metric needs the Java view: it is one of the listed metrics or reads the
    /// dependency map.
    static boolean needs(@NotNull Metric metric) {
        // Membership goes by id string alone, so any metric whose id equals one of the listed
        // definitions' ids counts as listed.
        String id = metric.getId();
        // The last test covers every metric that reads the dependency map, even one missing from
        // all three sets.
        return MEASURES.contains(id)
            || CONTRIBUTIONS.contains(id)
            || JAVA.contains(id)
            || metric.getInputs().contains(DependencyMap.INPUT);
    }

    /// The given measure, run only for a file with a Java view.
    static @NotNull LanguageMeasure measureWithJavaView(@NotNull LanguageMeasure measure) {
        // The wrapped measure keeps its own behaviour for accepted files; a rejected file produces
        // no output and no error.
        return (file, context, out) -> {
            if (KotlinFiles.hasJavaView(file)) {
                measure.measure(file, context, out);
            }
        };
    }

    /// The given contribution, run only for a file with a Java view.
    static @NotNull RowContribution contributionWithJavaView(@NotNull RowContribution contribution) {
        return (file, context, tally) -> {
            // The file check runs on every call, so the same wrapper can serve files with and
            // without a Java view.
            if (KotlinFiles.hasJavaView(file)) {
                contribution.contribute(file, context, tally);
            }
        };
    }

    /**
     * Duplicate ids collapse into one entry, and a null id makes the unmodifiable-set collector
     * throw while the class loads.
     */
    private static Set<String> ids(MetricDefinition... metrics) {
        return Stream.of(metrics).map(MetricDefinition::getId).collect(Collectors.toUnmodifiableSet());
    }
}
