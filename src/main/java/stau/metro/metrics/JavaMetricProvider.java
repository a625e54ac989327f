/*
 * Supplies the Java-specific metrics and ten named profiles over them. getMetrics concatenates the
 * class, interface, method and package groups with the Java subsets of module and project metrics;
 * the general module and project subsets come from the default provider instead. Each create
 * method returns a new profile that names a fixed selection of metric constants.
 * getPrebuiltProfiles gathers these after a quick health check derived from getMetrics. A metric
 * may sit in several profiles, so editing one selection leaves the others unchanged.
 */
package stau.metro.metrics;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.core.MetricProvider;
import stau.metro.core.PrebuiltMetricProfile;
import stau.metro.metrics.classes.ClassMetrics;
import stau.metro.metrics.interfaces.InterfaceMetrics;
import stau.metro.metrics.methods.MethodMetrics;
import stau.metro.metrics.modules.ModuleMetrics;
import stau.metro.metrics.packages.PackageMetrics;
import stau.metro.metrics.project.ProjectMetrics;
import stau.metro.profile.QuickHealthCheckProfile;

/**
 * The Java {@link MetricProvider}.
 */
public class JavaMetricProvider implements MetricProvider {

  /**
   * Creates the {@link PrebuiltMetricProfile} for Chidamber-Kemerer measurements.
   *
   * @return The {@link PrebuiltMetricProfile}.
   */
  private static @NotNull PrebuiltMetricProfile createChidamberKemererProfile()
  {
    // Holds six class-level metrics only. WEIGHTED_METHOD_COMPLEXITY is also listed in the
    // complexity profile, so dropping it here still leaves it reachable through that profile.
    return PrebuiltMetricProfile.of("chidamber-kemerer",
        ClassMetrics.COUPLING_BETWEEN_OBJECTS,
        ClassMetrics.DEPTH_OF_INHERITANCE,
        ClassMetrics.LACK_OF_COHESION_OF_METHODS,
        ClassMetrics.NUM_CHILDREN,
        ClassMetrics.RESPONSE_FOR_CLASS,
        ClassMetrics.WEIGHTED_METHOD_COMPLEXITY
    );
  }

  /**
   * Creates the {@link PrebuiltMetricProfile} for class count measurements.
   *
   * @return The {@link PrebuiltMetricProfile}.
   */
  private static @NotNull PrebuiltMetricProfile createClassCountProfile()
  {
    // Twelve entries in three blocks: all classes, product classes and test classes. Each block
    // runs project, module, package, then recursive package, in the same order.
    return PrebuiltMetricProfile.of("class-count",
        ProjectMetrics.NUM_CLASSES,
        ModuleMetrics.NUM_CLASSES,
        PackageMetrics.NUM_CLASSES,
        PackageMetrics.NUM_CLASSES_RECURSIVE,

        ProjectMetrics.NUM_PRODUCT_CLASSES,
        ModuleMetrics.NUM_PRODUCT_CLASSES,
        PackageMetrics.NUM_PRODUCT_CLASSES,
        PackageMetrics.NUM_PRODUCT_CLASSES_RECURSIVE,

        ProjectMetrics.NUM_TEST_CLASSES,
        ModuleMetrics.NUM_TEST_CLASSES,
        PackageMetrics.NUM_TEST_CLASSES,
        PackageMetrics.NUM_TEST_CLASSES_RECURSIVE
    );
  }

  /**
   * Creates the {@link PrebuiltMetricProfile} for code size measurements.
   *
   * @return The {@link PrebuiltMetricProfile}.
   */
  private static @NotNull PrebuiltMetricProfile createCodeSizeProfile()
  {
    // Blocks follow the measure: comment lines, Javadoc lines, total lines, relative lines, then
    // source lines, each spanning class, interface, method and package and, where present, module
    // and project. The seven Javadoc entries repeat in the javadoc-coverage profile. Module and
    // project totals come from LINES_OF_JAVA, while their general LINES_OF_CODE belongs to the
    // default provider's profile of the same name.
    return PrebuiltMetricProfile.of("lines-of-code",
        ClassMetrics.COMMENT_LINES_OF_CODE,
        InterfaceMetrics.COMMENT_LINES_OF_CODE,
        MethodMetrics.COMMENT_LINES_OF_CODE,
        PackageMetrics.COMMENT_LINES_OF_CODE,
        PackageMetrics.COMMENT_LINES_OF_CODE_RECURSIVE,

        ClassMetrics.JAVADOC_LINES_OF_CODE,
        InterfaceMetrics.JAVADOC_LINES_OF_CODE,
        MethodMetrics.JAVADOC_LINES_OF_CODE,
        ModuleMetrics.JAVADOC_LINES_OF_CODE,
        PackageMetrics.JAVADOC_LINES_OF_CODE,
        ProjectMetrics.JAVADOC_LINES_OF_CODE,
        PackageMetrics.JAVADOC_LINES_OF_CODE_RECURSIVE,

        ClassMetrics.LINES_OF_CODE,
        InterfaceMetrics.LINES_OF_CODE,
        MethodMetrics.LINES_OF_CODE,
        PackageMetrics.LINES_OF_CODE,
        PackageMetrics.LINES_OF_CODE_RECURSIVE,
        ModuleMetrics.LINES_OF_JAVA,
        ProjectMetrics.LINES_OF_JAVA,
        PackageMetrics.LINES_OF_PRODUCT_CODE,
        PackageMetrics.LINES_OF_PRODUCT_CODE_RECURSIVE,
        PackageMetrics.LINES_OF_TEST_CODE,
        PackageMetrics.LINES_OF_TEST_CODE_RECURSIVE,

        MethodMetrics.RELATIVE_LINES_OF_CODE,

        ClassMetrics.SOURCE_LINES_OF_CODE,
        InterfaceMetrics.SOURCE_LINES_OF_CODE,
        MethodMetrics.SOURCE_LINES_OF_CODE,
        PackageMetrics.SOURCE_LINES_OF_CODE,
        PackageMetrics.SOURCE_LINES_OF_CODE_PRODUCT,
        PackageMetrics.SOURCE_LINES_OF_CODE_PRODUCT_RECURSIVE,
        PackageMetrics.SOURCE_LINES_OF_CODE_RECURSIVE,
        PackageMetrics.SOURCE_LINES_OF_CODE_TEST,
        PackageMetrics.SOURCE_LINES_OF_CODE_TEST_RECURSIVE
    );
  }

  /**
   * Creates the {@link PrebuiltMetricProfile} for complexity measurements.
   *
   * @return The {@link PrebuiltMetricProfile}.
   */
  private static @NotNull PrebuiltMetricProfile createComplexityProfile()
  {
    // Thirty entries grouped by kind: averages, method-level measures, maxima, minimum, NPath and
    // totals. Each block is ordered class, module, package, project where that level exists, and
    // the cyclomatic averages and totals have no class entry.
    return PrebuiltMetricProfile.of("complexity",
        ClassMetrics.AVERAGE_COGNITIVE_COMPLEXITY,
        ModuleMetrics.AVERAGE_COGNITIVE_COMPLEXITY,
        PackageMetrics.AVERAGE_COGNITIVE_COMPLEXITY,
        ProjectMetrics.AVERAGE_COGNITIVE_COMPLEXITY,

        ModuleMetrics.AVERAGE_CYCLOMATIC_COMPLEXITY,
        PackageMetrics.AVERAGE_CYCLOMATIC_COMPLEXITY,
        ProjectMetrics.AVERAGE_CYCLOMATIC_COMPLEXITY,

        ClassMetrics.AVERAGE_MAINTAINABILITY_INDEX,
        ClassMetrics.AVERAGE_OPERATION_COMPLEXITY,

        MethodMetrics.COGNITIVE_COMPLEXITY,
        MethodMetrics.CYCLOMATIC_COMPLEXITY,
        MethodMetrics.DESIGN_COMPLEXITY,
        MethodMetrics.ESSENTIAL_CYCLOMATIC_COMPLEXITY,
        MethodMetrics.MAINTAINABILITY_INDEX,

        ClassMetrics.MAXIMUM_COGNITIVE_COMPLEXITY,
        ModuleMetrics.MAXIMUM_COGNITIVE_COMPLEXITY,
        PackageMetrics.MAXIMUM_COGNITIVE_COMPLEXITY,
        ProjectMetrics.MAXIMUM_COGNITIVE_COMPLEXITY,

        ClassMetrics.MAXIMUM_NPATH_COMPLEXITY,
        ClassMetrics.MAXIMUM_OPERATION_COMPLEXITY,

        ClassMetrics.MINIMUM_MAINTAINABILITY_INDEX,

        MethodMetrics.NPATH_COMPLEXITY,

        ClassMetrics.TOTAL_COGNITIVE_COMPLEXITY,
        ModuleMetrics.TOTAL_COGNITIVE_COMPLEXITY,
        PackageMetrics.TOTAL_COGNITIVE_COMPLEXITY,
        ProjectMetrics.TOTAL_COGNITIVE_COMPLEXITY,

        ModuleMetrics.TOTAL_CYCLOMATIC_COMPLEXITY,
        PackageMetrics.TOTAL_CYCLOMATIC_COMPLEXITY,
        ProjectMetrics.TOTAL_CYCLOMATIC_COMPLEXITY,

        ClassMetrics.WEIGHTED_METHOD_COMPLEXITY
    );
  }

  /**
   * Creates the {@link PrebuiltMetricProfile} for dependency measurements.
   *
   * @return The {@link PrebuiltMetricProfile}.
   */
  private static @NotNull PrebuiltMetricProfile createDependencyProfile()
  {
    // Class and interface entries come in pairs for each dependency measure. The package
    // counterparts count packages, such as NUM_DEPENDENCY_PACKAGES beside the class and interface
    // NUM_DEPENDENCIES. The dependent-package counts stand in blocks of their own.
    return PrebuiltMetricProfile.of("dependencies",
        ClassMetrics.NUM_CYCLIC_DEPENDENCIES,
        InterfaceMetrics.NUM_CYCLIC_DEPENDENCIES,
        PackageMetrics.NUM_CYCLIC_DEPENDENCIES,

        ClassMetrics.NUM_DEPENDENCIES,
        InterfaceMetrics.NUM_DEPENDENCIES,
        PackageMetrics.NUM_DEPENDENCY_PACKAGES,

        PackageMetrics.NUM_DEPENDENT_PACKAGES,

        ClassMetrics.NUM_DEPENDENTS,
        InterfaceMetrics.NUM_DEPENDENTS,

        ClassMetrics.NUM_PACKAGE_DEPENDENCIES,
        InterfaceMetrics.NUM_PACKAGE_DEPENDENCIES,

        ClassMetrics.NUM_PACKAGE_DEPENDENTS,
        InterfaceMetrics.NUM_PACKAGE_DEPENDENTS,

        ClassMetrics.NUM_TRANSITIVE_DEPENDENCIES,
        InterfaceMetrics.NUM_TRANSITIVE_DEPENDENCIES,
        PackageMetrics.NUM_TRANSITIVE_DEPENDENCY_PACKAGES,

        PackageMetrics.NUM_TRANSITIVE_DEPENDENT_PACKAGES,

        ClassMetrics.NUM_TRANSITIVE_DEPENDENTS,
        InterfaceMetrics.NUM_TRANSITIVE_DEPENDENTS
    );
  }

  /**
   * Creates the {@link PrebuiltMetricProfile} for file count measurements.
   *
   * @return The {@link PrebuiltMetricProfile}.
   */
  private static @NotNull PrebuiltMetricProfile createFileCountProfile()
  {
    // Holds only the two Java file counts; the default provider's profile with this same name
    // carries the general counts.
    return PrebuiltMetricProfile.of("file-count",
        ModuleMetrics.NUM_JAVA_FILES,
        ProjectMetrics.NUM_JAVA_FILES
    );
  }

  /**
   * Creates the {@link PrebuiltMetricProfile} for Javadoc coverage measurements.
   *
   * @return The {@link PrebuiltMetricProfile}.
   */
  private static @NotNull PrebuiltMetricProfile createJavadocProfile()
  {
    // Lists Javadoc line counts at all six levels, then coverage percentages. The class share
    // starts at module level, while the field and method shares start at class and interface
    // level.
    return PrebuiltMetricProfile.of("javadoc-coverage",
        ClassMetrics.JAVADOC_LINES_OF_CODE,
        InterfaceMetrics.JAVADOC_LINES_OF_CODE,
        MethodMetrics.JAVADOC_LINES_OF_CODE,
        ModuleMetrics.JAVADOC_LINES_OF_CODE,
        PackageMetrics.JAVADOC_LINES_OF_CODE,
        ProjectMetrics.JAVADOC_LINES_OF_CODE,

        ModuleMetrics.PERCENT_CLASSES_JAVADOCED,
        PackageMetrics.PERCENT_CLASSES_JAVADOCED,
        ProjectMetrics.PERCENT_CLASSES_JAVADOCED,

        ClassMetrics.PERCENT_FIELDS_JAVADOCED,
        InterfaceMetrics.PERCENT_FIELDS_JAVADOCED,
        ModuleMetrics.PERCENT_FIELDS_JAVADOCED,
        PackageMetrics.PERCENT_FIELDS_JAVADOCED,
        ProjectMetrics.PERCENT_FIELDS_JAVADOCED,

        ClassMetrics.PERCENT_METHODS_JAVADOCED,
        InterfaceMetrics.PERCENT_METHODS_JAVADOCED,
        ModuleMetrics.PERCENT_METHODS_JAVADOCED,
        PackageMetrics.PERCENT_METHODS_JAVADOCED,
        ProjectMetrics.PERCENT_METHODS_JAVADOCED
    );
  }

  /**
   * Creates the {@link PrebuiltMetricProfile} for Robert C. Martin package measurements.
   *
   * @return The {@link PrebuiltMetricProfile}.
   */
  private static @NotNull PrebuiltMetricProfile createMartinProfile()
  {
    // Holds five package-level metrics, none of which appears in another profile built here.
    return PrebuiltMetricProfile.of("martin-packaging",
        PackageMetrics.ABSTRACTNESS,
        PackageMetrics.AFFERENT_COUPLING,
        PackageMetrics.DISTANCE,
        PackageMetrics.EFFERENT_COUPLING,
        PackageMetrics.INSTABILITY
    );
  }

  /**
   * Creates the {@link PrebuiltMetricProfile} for MOOD measurements.
   *
   * @return The {@link PrebuiltMetricProfile}.
   */
  private static @NotNull PrebuiltMetricProfile createMoodProfile()
  {
    // Holds six project-level metrics, each listed nowhere else in these profiles.
    return PrebuiltMetricProfile.of("mood",
        ProjectMetrics.ATTRIBUTE_HIDING_FACTOR,
        ProjectMetrics.ATTRIBUTE_INHERITANCE_FACTOR,
        ProjectMetrics.COUPLING_FACTOR,
        ProjectMetrics.METHOD_HIDING_FACTOR,
        ProjectMetrics.METHOD_INHERITANCE_FACTOR,
        ProjectMetrics.POLYMORPHISM_FACTOR
    );
  }

  /**
   * Creates the {@link PrebuiltMetricProfile} for testing measurements.
   *
   * @return The {@link PrebuiltMetricProfile}.
   */
  private static @NotNull PrebuiltMetricProfile createTestProfile()
  {
    // Asserts and test methods span class to project, while test cases start at module level and
    // have no class entry.
    return PrebuiltMetricProfile.of("junit-testing",
        ClassMetrics.NUM_TEST_ASSERTS,
        ModuleMetrics.NUM_TEST_ASSERTS,
        PackageMetrics.NUM_TEST_ASSERTS,
        ProjectMetrics.NUM_TEST_ASSERTS,

        ModuleMetrics.NUM_TEST_CASES,
        PackageMetrics.NUM_TEST_CASES,
        ProjectMetrics.NUM_TEST_CASES,

        ClassMetrics.NUM_TEST_METHODS,
        ModuleMetrics.NUM_TEST_METHODS,
        PackageMetrics.NUM_TEST_METHODS,
        ProjectMetrics.NUM_TEST_METHODS
    );
  }

  /**
   * @return All Java {@link Metric}s.
   */
  @Override
  public @NotNull List<Metric> getMetrics()
  {
    // The summed literal only presizes the list to 260 slots; the list still grows if the groups
    // hold more, so the number need not match them.
    List<Metric> metrics = new ArrayList<>(208 + 17 + 13 + 13 + 1 + 8);

    // Groups are appended class, interface, method, module, package, project, and callers and the
    // quick health check see them in that order.
    metrics.addAll(ClassMetrics.ALL);

    metrics.addAll(InterfaceMetrics.ALL);

    metrics.addAll(MethodMetrics.ALL);

    // Adds only the Java subset of module metrics; ModuleMetrics.GENERAL is added by the default
    // provider instead.
    metrics.addAll(ModuleMetrics.JAVA);

    metrics.addAll(PackageMetrics.ALL);

    // Likewise adds only the Java project subset, leaving ProjectMetrics.GENERAL to the default
    // provider.
    metrics.addAll(ProjectMetrics.JAVA);

    return metrics;
  }

  /**
   * @return All Java {@link PrebuiltMetricProfile}s.
   */
  @Override
  public @NotNull List<PrebuiltMetricProfile> getPrebuiltProfiles()
  {
    // getMetrics runs once more to derive the quick health check, so changes to the groups reach
    // it automatically. The result is unmodifiable and is rebuilt on every call, profiles
    // included.
    return List.of(
        QuickHealthCheckProfile.create(this.getMetrics()),

        createChidamberKemererProfile(),

        createClassCountProfile(),

        createCodeSizeProfile(),

        createComplexityProfile(),

        createDependencyProfile(),

        createFileCountProfile(),

        createJavadocProfile(),

        createMartinProfile(),

        createMoodProfile(),

        createTestProfile()
    );
  }
}
