/*
 * Builds the catalogue of package-level metrics. Each public constant pairs a string id with an
 * Aggregation and a function that turns a Metric into the MetricComputation that calculates it,
 * and all of them go through the private define helper, which fixes the level to
 * MetricLevel.PACKAGE. Some definitions are then chained with recursive(), which keeps the same
 * calculator under a "package-recursive." id, or with requiring(DependencyMap.INPUT), which every
 * definition that reads the package dependency map declares. ALL gathers every constant into one
 * immutable list and sits after all of them, since a static initialiser cannot read a later field
 * by its simple name. A new metric therefore needs both a constant and an entry in ALL.
 */
package stau.metro.metrics.packages;

import java.util.List;
import java.util.function.Function;

import stau.metro.core.Aggregation;
import stau.metro.core.Metric;
import stau.metro.core.MetricComputation;
import stau.metro.core.MetricDefinition;
import stau.metro.core.MetricLevel;
import stau.metro.metrics.aggregate.AverageCognitiveComplexityCalculator;
import stau.metro.metrics.aggregate.AverageCyclomaticComplexityCalculator;
import stau.metro.metrics.aggregate.ClassCountCalculator;
import stau.metro.metrics.aggregate.ClassKinds;
import stau.metro.metrics.aggregate.CommentLinesCalculator;
import stau.metro.metrics.aggregate.CommentRatioCalculator;
import stau.metro.metrics.aggregate.EncapsulationRatioCalculator;
import stau.metro.metrics.aggregate.FileMeasure;
import stau.metro.metrics.aggregate.FileMeasureCalculator;
import stau.metro.metrics.aggregate.JavadocLinesCalculator;
import stau.metro.metrics.aggregate.JavadocTarget;
import stau.metro.metrics.aggregate.MaximumCognitiveComplexityCalculator;
import stau.metro.metrics.aggregate.MethodCountCalculator;
import stau.metro.metrics.aggregate.PercentJavadocedCalculator;
import stau.metro.metrics.aggregate.Rows;
import stau.metro.metrics.aggregate.TestAssertCountCalculator;
import stau.metro.metrics.aggregate.TestRatioCalculator;
import stau.metro.metrics.aggregate.TotalCognitiveComplexityCalculator;
import stau.metro.metrics.aggregate.TotalCyclomaticComplexityCalculator;
import stau.metro.metrics.aggregate.TrueCommentRatioCalculator;
import stau.metro.metrics.dependency.ClassReferenceCache;
import stau.metro.metrics.dependency.DependencyMap;
import stau.metro.metrics.psi.JUnitElements;
import stau.metro.metrics.psi.TestSources;

/// Definitions of all package-level metrics.
public final class PackageMetrics {

    /// Abstractness (A).
    public static final MetricDefinition ABSTRACTNESS =
        define(
            "package.a",
            Aggregation.AVERAGE,
            AbstractnessCalculator::new
        );

    /**
     * Adjusted level order comes straight from the dependency map. PackageDependencyCalculator
     * applies DependencyMap::calculatePackageAdjustedLevelOrder to each package element, which is
     * why the definition declares DependencyMap.INPUT. It uses NONE aggregation, like the other
     * map-derived values below.
     */
    public static final MetricDefinition ADJUSTED_LEVEL_ORDER =
        define(
            "package.adjusted-level-order",
            Aggregation.NONE,
            metric -> new PackageDependencyCalculator(
                metric,
                DependencyMap::calculatePackageAdjustedLevelOrder
            )
        ).requiring(DependencyMap.INPUT);

    /// Afferent coupling (Ca).
    public static final MetricDefinition AFFERENT_COUPLING =
        define(
            "package.ca",
            Aggregation.NONE,
            AfferentCouplingCalculator::new
        ).requiring(DependencyMap.INPUT);

    /**
     * Average cognitive complexity, declared AVERAGE. It sits beside TOTAL_COGNITIVE_COMPLEXITY
     * (SUM) and MAXIMUM_COGNITIVE_COMPLEXITY (NONE). The three differ only in calculator and
     * aggregation, not in id prefix or required inputs.
     */
    public static final MetricDefinition AVERAGE_COGNITIVE_COMPLEXITY =
        define(
            "package.cognitive-avg",
            Aggregation.AVERAGE,
            AverageCognitiveComplexityCalculator::new
        );

    /**
     * Cyclomatic counterpart of the cognitive average, also AVERAGE. TOTAL_CYCLOMATIC_COMPLEXITY
     * gives the summed form, and this catalogue defines no cyclomatic maximum.
     */
    public static final MetricDefinition AVERAGE_CYCLOMATIC_COMPLEXITY =
        define(
            "package.cc-avg",
            Aggregation.AVERAGE,
            AverageCyclomaticComplexityCalculator::new
        );

    /**
     * Comment lines from CommentLinesCalculator, combined with SUM. The constructor reference
     * means each application of the factory builds a new calculator for the Metric it is given, so
     * no calculator state is shared between metrics.
     */
    public static final MetricDefinition COMMENT_LINES_OF_CODE =
        define(
            "package.cloc",
            Aggregation.SUM,
            CommentLinesCalculator::new
        );

    /**
     * Uses the same calculator and aggregation as COMMENT_LINES_OF_CODE; only the
     * "package-recursive." id and the recursive() call differ. Every *_RECURSIVE constant below
     * follows this pattern, so a change to one half of a pair usually belongs in the other half
     * too.
     */
    public static final MetricDefinition COMMENT_LINES_OF_CODE_RECURSIVE =
        define(
            "package-recursive.cloc",
            Aggregation.SUM,
            CommentLinesCalculator::new
        ).recursive();

    /**
     * Comment ratio, declared RATIO rather than SUM. TRUE_COMMENT_RATIO further down uses a
     * separate calculator for the other comment ratio.
     */
    public static final MetricDefinition COMMENT_RATIO =
        define(
            "package.comment-ratio",
            Aggregation.RATIO,
            CommentRatioCalculator::new
        );

    /**
     * Recursive twin of COMMENT_RATIO, keeping the same RATIO aggregation and calculator.
     */
    public static final MetricDefinition COMMENT_RATIO_RECURSIVE =
        define(
            "package-recursive.comment-ratio",
            Aggregation.RATIO,
            CommentRatioCalculator::new
        ).recursive();

    /// Distance from the main sequence (D).
    public static final MetricDefinition DISTANCE =
        define(
            "package.d",
            Aggregation.AVERAGE,
            DistanceCalculator::new
        ).requiring(DependencyMap.INPUT);

    /// Efferent coupling (Ce).
    public static final MetricDefinition EFFERENT_COUPLING =
        define(
            "package.ce",
            Aggregation.NONE,
            EfferentCouplingCalculator::new
        ).requiring(DependencyMap.INPUT);

    /**
     * EncapsulationRatioCalculator receives ClassReferenceCache::isUsedOutsideItsPackage as the
     * predicate it applies to classes, so swapping that reference changes which classes count
     * toward the ratio. The definition is not chained with requiring(DependencyMap.INPUT), unlike
     * the coupling metrics.
     */
    public static final MetricDefinition ENCAPSULATION_RATIO =
        define(
            "package.encapsulation-ratio",
            Aggregation.RATIO,
            it -> new EncapsulationRatioCalculator(it, ClassReferenceCache::isUsedOutsideItsPackage)
        );

    /// Instability (I).
    public static final MetricDefinition INSTABILITY =
        define(
            "package.i",
            Aggregation.AVERAGE,
            InstabilityCalculator::new
        ).requiring(DependencyMap.INPUT);

    /**
     * Javadoc lines, summed; paired with JAVADOC_LINES_OF_CODE_RECURSIVE below.
     */
    public static final MetricDefinition JAVADOC_LINES_OF_CODE =
        define(
            "package.jloc",
            Aggregation.SUM,
            JavadocLinesCalculator::new
        );

    /**
     * Recursive form of JAVADOC_LINES_OF_CODE, same calculator and SUM aggregation.
     */
    public static final MetricDefinition JAVADOC_LINES_OF_CODE_RECURSIVE =
        define(
            "package-recursive.jloc",
            Aggregation.SUM,
            JavadocLinesCalculator::new
        ).recursive();

    /**
     * Has the same shape as ADJUSTED_LEVEL_ORDER but calls
     * DependencyMap::calculatePackageLevelOrder. Both map methods take the map and the package
     * element and return the value directly, matching the two-argument function
     * PackageDependencyCalculator accepts.
     */
    public static final MetricDefinition LEVEL_ORDER =
        define(
            "package.level-order",
            Aggregation.NONE,
            metric -> new PackageDependencyCalculator(
                metric,
                DependencyMap::calculatePackageLevelOrder
            )
        ).requiring(DependencyMap.INPUT);

    /**
     * FileMeasureCalculator reads FileMeasure.LINES from each file, and the filter file -> true
     * accepts every file. The product and test variants below replace only this filter, and the
     * ncloc metrics replace only the measure.
     */
    public static final MetricDefinition LINES_OF_CODE =
        define(
            "package.loc",
            Aggregation.SUM,
            metric -> new FileMeasureCalculator(
                metric,
                FileMeasure.LINES,
                file -> true
            )
        );

    /**
     * Recursive total lines, with the same LINES measure and accept-all filter as LINES_OF_CODE.
     */
    public static final MetricDefinition LINES_OF_CODE_RECURSIVE =
        define(
            "package-recursive.loc",
            Aggregation.SUM,
            metric -> new FileMeasureCalculator(
                metric,
                FileMeasure.LINES,
                file -> true
            )
        ).recursive();

    /**
     * Sums lines only over files for which TestSources::isProduction holds. Production and test
     * files are chosen by two separate predicates, so this code alone does not make this value
     * plus LINES_OF_TEST_CODE equal LINES_OF_CODE.
     */
    public static final MetricDefinition LINES_OF_PRODUCT_CODE =
        define(
            "package.loc-product",
            Aggregation.SUM,
            metric -> new FileMeasureCalculator(
                metric,
                FileMeasure.LINES,
                TestSources::isProduction
            )
        );

    /**
     * Recursive product lines, filtered by TestSources::isProduction as in LINES_OF_PRODUCT_CODE.
     */
    public static final MetricDefinition LINES_OF_PRODUCT_CODE_RECURSIVE =
        define(
            "package-recursive.loc-product",
            Aggregation.SUM,
            metric -> new FileMeasureCalculator(
                metric,
                FileMeasure.LINES,
                TestSources::isProduction
            )
        ).recursive();

    /**
     * Sums lines only over files accepted by TestSources::isTest.
     */
    public static final MetricDefinition LINES_OF_TEST_CODE =
        define(
            "package.loc-test",
            Aggregation.SUM,
            metric -> new FileMeasureCalculator(
                metric,
                FileMeasure.LINES,
                TestSources::isTest
            )
        );

    /**
     * Recursive test lines, using the same isTest filter.
     */
    public static final MetricDefinition LINES_OF_TEST_CODE_RECURSIVE =
        define(
            "package-recursive.loc-test",
            Aggregation.SUM,
            metric -> new FileMeasureCalculator(
                metric,
                FileMeasure.LINES,
                TestSources::isTest
            )
        ).recursive();

    /**
     * Every class count follows one pattern: ClassCountCalculator takes a ClassKinds value that
     * picks which classes count, and the results combine with SUM. This one uses
     * ClassKinds.ABSTRACT.
     */
    public static final MetricDefinition NUM_ABSTRACT_CLASSES =
        define(
            "package.abstract-classes",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.ABSTRACT
            )
        );

    /**
     * Recursive count of ClassKinds.ABSTRACT.
     */
    public static final MetricDefinition NUM_ABSTRACT_CLASSES_RECURSIVE =
        define(
            "package-recursive.abstract-classes",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.ABSTRACT
            )
        ).recursive();

    /**
     * Counts ClassKinds.ANNOTATION. Its id reads "annotation-interfaces" while the constant name
     * says classes, so external lookups go by the id string.
     */
    public static final MetricDefinition NUM_ANNOTATION_CLASSES =
        define(
            "package.annotation-interfaces",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.ANNOTATION
            )
        );

    /**
     * Recursive count of ClassKinds.ANNOTATION.
     */
    public static final MetricDefinition NUM_ANNOTATION_CLASSES_RECURSIVE =
        define(
            "package-recursive.annotation-interfaces",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.ANNOTATION
            )
        ).recursive();

    /**
     * Counts ClassKinds.ANONYMOUS. Unlike most class kinds here, it has no recursive twin in ALL.
     */
    public static final MetricDefinition NUM_ANONYMOUS_CLASSES =
        define(
            "package.anonymous-classes",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.ANONYMOUS
            )
        );

    /**
     * Uses ClassKinds.ALL as the kind filter for the package's class count.
     */
    public static final MetricDefinition NUM_CLASSES =
        define(
            "package.classes",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.ALL
            )
        );

    /**
     * Recursive count with ClassKinds.ALL.
     */
    public static final MetricDefinition NUM_CLASSES_RECURSIVE =
        define(
            "package-recursive.classes",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.ALL
            )
        ).recursive();

    /**
     * Counts ClassKinds.CONCRETE.
     */
    public static final MetricDefinition NUM_CONCRETE_CLASSES =
        define(
            "package.concrete-classes",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.CONCRETE
            )
        );

    /**
     * Recursive count of ClassKinds.CONCRETE.
     */
    public static final MetricDefinition NUM_CONCRETE_CLASSES_RECURSIVE =
        define(
            "package-recursive.concrete-classes",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.CONCRETE
            )
        ).recursive();

    /**
     * The lambda takes the strongly connected package components the map reports for
     * packageElement and subtracts one from their number. For example, a collection of three
     * yields 2, and a collection of one yields 0.
     */
    public static final MetricDefinition NUM_CYCLIC_DEPENDENCIES =
        define(
            "package.cyclic-dependencies",
            Aggregation.NONE,
            metric -> new PackageDependencyCalculator(
                metric,
                (dependencyMap, packageElement) -> dependencyMap.calculateStronglyConnectedPackageComponents(packageElement).size() - 1
            )
        ).requiring(DependencyMap.INPUT);

    /**
     * Takes the size of the collection returned by calculatePackageToPackageDependencies for this
     * package, so each package in that collection adds one.
     */
    public static final MetricDefinition NUM_DEPENDENCY_PACKAGES =
        define(
            "package.package-dependencies",
            Aggregation.NONE,
            metric -> new PackageDependencyCalculator(
                metric,
                (dependencyMap, packageElement) -> dependencyMap.calculatePackageToPackageDependencies(packageElement).size()
            )
        ).requiring(DependencyMap.INPUT);

    /**
     * Mirrors NUM_DEPENDENCY_PACKAGES but calls calculatePackageToPackageDependents, so it counts
     * the opposite direction of the same dependency map.
     */
    public static final MetricDefinition NUM_DEPENDENT_PACKAGES =
        define(
            "package.dependent-packages",
            Aggregation.NONE,
            metric -> new PackageDependencyCalculator(
                metric,
                (dependencyMap, packageElement) -> dependencyMap.calculatePackageToPackageDependents(packageElement).size()
            )
        ).requiring(DependencyMap.INPUT);

    /**
     * Counts ClassKinds.ENUM.
     */
    public static final MetricDefinition NUM_ENUM_CLASSES =
        define(
            "package.enum-classes",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.ENUM
            )
        );

    /**
     * Recursive count of ClassKinds.ENUM.
     */
    public static final MetricDefinition NUM_ENUM_CLASSES_RECURSIVE =
        define(
            "package-recursive.enum-classes",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.ENUM
            )
        ).recursive();

    /**
     * Counts ClassKinds.INTERFACE. NUM_TOP_LEVEL_INTERFACES uses ClassKinds.TOP_LEVEL_INTERFACE
     * instead, so the two counts are kept apart.
     */
    public static final MetricDefinition NUM_INTERFACES =
        define(
            "package.interfaces",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.INTERFACE
            )
        );

    /**
     * Recursive count of ClassKinds.INTERFACE.
     */
    public static final MetricDefinition NUM_INTERFACES_RECURSIVE =
        define(
            "package-recursive.interfaces",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.INTERFACE
            )
        ).recursive();

    /**
     * Lambda count uses NumLambdasPackageCalculator from this package rather than a calculator
     * from the aggregate package. It is summed and has no recursive variant.
     */
    public static final MetricDefinition NUM_LAMBDAS =
        define(
            "package.lambdas",
            Aggregation.SUM,
            NumLambdasPackageCalculator::new
        );

    /**
     * Counts ClassKinds.LEAF; NUM_ROOT_CLASSES below uses the ROOT kind.
     */
    public static final MetricDefinition NUM_LEAF_CLASSES =
        define(
            "package.leaf-classes",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.LEAF
            )
        );

    /**
     * Recursive count of ClassKinds.LEAF.
     */
    public static final MetricDefinition NUM_LEAF_CLASSES_RECURSIVE =
        define(
            "package-recursive.leaf-classes",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.LEAF
            )
        ).recursive();

    /**
     * MethodCountCalculator takes a method predicate, and method -> true accepts every method.
     * NUM_TEST_METHODS uses the weighted factory instead of this constructor.
     */
    public static final MetricDefinition NUM_METHODS =
        define(
            "package.methods",
            Aggregation.SUM,
            metric -> new MethodCountCalculator(
                metric,
                method -> true
            )
        );

    /**
     * Recursive method count, with the same accept-all predicate.
     */
    public static final MetricDefinition NUM_METHODS_RECURSIVE =
        define(
            "package-recursive.methods",
            Aggregation.SUM,
            metric -> new MethodCountCalculator(
                metric,
                method -> true
            )
        ).recursive();

    /**
     * Counts ClassKinds.PRODUCT.
     */
    public static final MetricDefinition NUM_PRODUCT_CLASSES =
        define(
            "package.product-classes",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.PRODUCT
            )
        );

    /**
     * Recursive count of ClassKinds.PRODUCT.
     */
    public static final MetricDefinition NUM_PRODUCT_CLASSES_RECURSIVE =
        define(
            "package-recursive.product-classes",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.PRODUCT
            )
        ).recursive();

    /**
     * Counts ClassKinds.ROOT.
     */
    public static final MetricDefinition NUM_ROOT_CLASSES =
        define(
            "package.root-classes",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.ROOT
            )
        );

    /**
     * Recursive count of ClassKinds.ROOT.
     */
    public static final MetricDefinition NUM_ROOT_CLASSES_RECURSIVE =
        define(
            "package-recursive.root-classes",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.ROOT
            )
        ).recursive();

    /**
     * Assertion count from TestAssertCountCalculator, combined with SUM.
     */
    public static final MetricDefinition NUM_TEST_ASSERTS =
        define(
            "package.test-assertions",
            Aggregation.SUM,
            TestAssertCountCalculator::new
        );

    /**
     * Recursive assertion count, same calculator.
     */
    public static final MetricDefinition NUM_TEST_ASSERTS_RECURSIVE =
        define(
            "package-recursive.test-assertions",
            Aggregation.SUM,
            TestAssertCountCalculator::new
        ).recursive();

    /**
     * Counts ClassKinds.TEST_CASE. NUM_TEST_CLASSES uses the separate ClassKinds.TEST, so the two
     * counts can differ.
     */
    public static final MetricDefinition NUM_TEST_CASES =
        define(
            "package.test-cases",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.TEST_CASE
            )
        );

    /**
     * Recursive count of ClassKinds.TEST_CASE.
     */
    public static final MetricDefinition NUM_TEST_CASES_RECURSIVE =
        define(
            "package-recursive.test-cases",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.TEST_CASE
            )
        ).recursive();

    /**
     * Counts ClassKinds.TEST.
     */
    public static final MetricDefinition NUM_TEST_CLASSES =
        define(
            "package.test-classes",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.TEST
            )
        );

    /**
     * Recursive count of ClassKinds.TEST.
     */
    public static final MetricDefinition NUM_TEST_CLASSES_RECURSIVE =
        define(
            "package-recursive.test-classes",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.TEST
            )
        ).recursive();

    /**
     * Passes JUnitElements::testCount to MethodCountCalculator.weighted, in place of the predicate
     * that NUM_METHODS passes to the constructor. The per-method value therefore comes from
     * testCount rather than from a yes-or-no filter.
     */
    public static final MetricDefinition NUM_TEST_METHODS =
        define(
            "package.test-methods",
            Aggregation.SUM,
            metric -> MethodCountCalculator.weighted(metric, JUnitElements::testCount)
        );

    /**
     * Recursive test-method count, with the same weighted factory and JUnitElements::testCount.
     */
    public static final MetricDefinition NUM_TEST_METHODS_RECURSIVE =
        define(
            "package-recursive.test-methods",
            Aggregation.SUM,
            metric -> MethodCountCalculator.weighted(metric, JUnitElements::testCount)
        ).recursive();

    /**
     * Counts ClassKinds.TOP_LEVEL_CLASS.
     */
    public static final MetricDefinition NUM_TOP_LEVEL_CLASSES =
        define(
            "package.top-level-classes",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.TOP_LEVEL_CLASS
            )
        );

    /**
     * Recursive count of ClassKinds.TOP_LEVEL_CLASS.
     */
    public static final MetricDefinition NUM_TOP_LEVEL_CLASSES_RECURSIVE =
        define(
            "package-recursive.top-level-classes",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.TOP_LEVEL_CLASS
            )
        ).recursive();

    /**
     * Counts ClassKinds.TOP_LEVEL_INTERFACE.
     */
    public static final MetricDefinition NUM_TOP_LEVEL_INTERFACES =
        define(
            "package.top-level-interfaces",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.TOP_LEVEL_INTERFACE
            )
        );

    /**
     * Recursive count of ClassKinds.TOP_LEVEL_INTERFACE.
     */
    public static final MetricDefinition NUM_TOP_LEVEL_INTERFACES_RECURSIVE =
        define(
            "package-recursive.top-level-interfaces",
            Aggregation.SUM,
            metric -> new ClassCountCalculator(
                metric,
                ClassKinds.TOP_LEVEL_INTERFACE
            )
        ).recursive();

    /**
     * Unlike the direct dependency count, the lambda returns
     * calculateTransitivePackageDependencies unchanged, with no size() call. That map method
     * therefore yields the metric value itself.
     */
    public static final MetricDefinition NUM_TRANSITIVE_DEPENDENCY_PACKAGES =
        define(
            "package.transitive-package-dependencies",
            Aggregation.NONE,
            metric -> new PackageDependencyCalculator(
                metric,
                (dependencyMap, packageElement) -> dependencyMap.calculateTransitivePackageDependencies(packageElement)
            )
        ).requiring(DependencyMap.INPUT);

    /**
     * Mirrors NUM_TRANSITIVE_DEPENDENCY_PACKAGES for dependents, again passing the map's result
     * through unchanged.
     */
    public static final MetricDefinition NUM_TRANSITIVE_DEPENDENT_PACKAGES =
        define(
            "package.transitive-dependent-packages",
            Aggregation.NONE,
            metric -> new PackageDependencyCalculator(
                metric,
                (dependencyMap, packageElement) -> dependencyMap.calculateTransitivePackageDependents(packageElement)
            )
        ).requiring(DependencyMap.INPUT);

    /**
     * Javadoc coverage uses PercentJavadocedCalculator with JavadocTarget.CLASSES and
     * Rows.PER_COUNTED_ELEMENT, under RATIO aggregation. The field and method variants below
     * change only the target.
     */
    public static final MetricDefinition PERCENT_CLASSES_JAVADOCED =
        define(
            "package.javadoc-class-coverage",
            Aggregation.RATIO,
            metric -> new PercentJavadocedCalculator(
                metric,
                JavadocTarget.CLASSES,
                Rows.PER_COUNTED_ELEMENT
            )
        );

    /**
     * Recursive class Javadoc coverage, same target and rows setting.
     */
    public static final MetricDefinition PERCENT_CLASSES_JAVADOCED_RECURSIVE =
        define(
            "package-recursive.javadoc-class-coverage",
            Aggregation.RATIO,
            metric -> new PercentJavadocedCalculator(
                metric,
                JavadocTarget.CLASSES,
                Rows.PER_COUNTED_ELEMENT
            )
        ).recursive();

    /**
     * Same coverage calculator with JavadocTarget.FIELDS.
     */
    public static final MetricDefinition PERCENT_FIELDS_JAVADOCED =
        define(
            "package.javadoc-field-coverage",
            Aggregation.RATIO,
            metric -> new PercentJavadocedCalculator(
                metric,
                JavadocTarget.FIELDS,
                Rows.PER_COUNTED_ELEMENT
            )
        );

    /**
     * Recursive field coverage with JavadocTarget.FIELDS.
     */
    public static final MetricDefinition PERCENT_FIELDS_JAVADOCED_RECURSIVE =
        define(
            "package-recursive.javadoc-field-coverage",
            Aggregation.RATIO,
            metric -> new PercentJavadocedCalculator(
                metric,
                JavadocTarget.FIELDS,
                Rows.PER_COUNTED_ELEMENT
            )
        ).recursive();

    /**
     * Same coverage calculator with JavadocTarget.METHODS.
     */
    public static final MetricDefinition PERCENT_METHODS_JAVADOCED =
        define(
            "package.javadoc-method-coverage",
            Aggregation.RATIO,
            metric -> new PercentJavadocedCalculator(
                metric,
                JavadocTarget.METHODS,
                Rows.PER_COUNTED_ELEMENT
            )
        );

    /**
     * Recursive method coverage with JavadocTarget.METHODS.
     */
    public static final MetricDefinition PERCENT_METHODS_JAVADOCED_RECURSIVE =
        define(
            "package-recursive.javadoc-method-coverage",
            Aggregation.RATIO,
            metric -> new PercentJavadocedCalculator(
                metric,
                JavadocTarget.METHODS,
                Rows.PER_COUNTED_ELEMENT
            )
        ).recursive();

    /**
     * Reads FileMeasure.SOURCE_LINES instead of LINES, accepting every file; this is the "ncloc"
     * id family.
     */
    public static final MetricDefinition SOURCE_LINES_OF_CODE =
        define(
            "package.ncloc",
            Aggregation.SUM,
            metric -> new FileMeasureCalculator(
                metric,
                FileMeasure.SOURCE_LINES,
                file -> true
            )
        );

    /**
     * Source lines filtered by TestSources::isProduction.
     */
    public static final MetricDefinition SOURCE_LINES_OF_CODE_PRODUCT =
        define(
            "package.ncloc-product",
            Aggregation.SUM,
            metric -> new FileMeasureCalculator(
                metric,
                FileMeasure.SOURCE_LINES,
                TestSources::isProduction
            )
        );

    /**
     * Recursive source lines over production files.
     */
    public static final MetricDefinition SOURCE_LINES_OF_CODE_PRODUCT_RECURSIVE =
        define(
            "package-recursive.ncloc-product",
            Aggregation.SUM,
            metric -> new FileMeasureCalculator(
                metric,
                FileMeasure.SOURCE_LINES,
                TestSources::isProduction
            )
        ).recursive();

    /**
     * Recursive source lines over every file.
     */
    public static final MetricDefinition SOURCE_LINES_OF_CODE_RECURSIVE =
        define(
            "package-recursive.ncloc",
            Aggregation.SUM,
            metric -> new FileMeasureCalculator(
                metric,
                FileMeasure.SOURCE_LINES,
                file -> true
            )
        ).recursive();

    /**
     * Source lines filtered by TestSources::isTest.
     */
    public static final MetricDefinition SOURCE_LINES_OF_CODE_TEST =
        define(
            "package.ncloc-test",
            Aggregation.SUM,
            metric -> new FileMeasureCalculator(
                metric,
                FileMeasure.SOURCE_LINES,
                TestSources::isTest
            )
        );

    /**
     * Recursive source lines over test files.
     */
    public static final MetricDefinition SOURCE_LINES_OF_CODE_TEST_RECURSIVE =
        define(
            "package-recursive.ncloc-test",
            Aggregation.SUM,
            metric -> new FileMeasureCalculator(
                metric,
                FileMeasure.SOURCE_LINES,
                TestSources::isTest
            )
        ).recursive();

    /**
     * Test ratio from TestRatioCalculator, declared RATIO.
     */
    public static final MetricDefinition TEST_RATIO =
        define(
            "package.test-ratio",
            Aggregation.RATIO,
            TestRatioCalculator::new
        );

    public static final MetricDefinition TODO_COMMENT_COUNT =
        define(
            "package.todo-comments",
            Aggregation.SUM,
            metric -> new FileMeasureCalculator(
                metric,
                FileMeasure.TODO_ITEMS,
                file -> true
            )
        );

    public static final MetricDefinition TODO_COMMENT_COUNT_RECURSIVE =
        define(
            "package-recursive.todo-comments",
            Aggregation.SUM,
            metric -> new FileMeasureCalculator(
                metric,
                FileMeasure.TODO_ITEMS,
                file -> true
            )
        ).recursive();

    /**
     * Maximum cognitive complexity is declared NONE, not SUM like the total or AVERAGE like the
     * average. It is placed out of alphabetical order among the fields, but ALL lists it
     * alphabetically, and the list order does not depend on field order.
     */
    public static final MetricDefinition MAXIMUM_COGNITIVE_COMPLEXITY =
        define(
            "package.cognitive-max",
            Aggregation.NONE,
            MaximumCognitiveComplexityCalculator::new
        );

    /**
     * Total cognitive complexity, summed.
     */
    public static final MetricDefinition TOTAL_COGNITIVE_COMPLEXITY =
        define(
            "package.cognitive-total",
            Aggregation.SUM,
            TotalCognitiveComplexityCalculator::new
        );

    /**
     * Total cyclomatic complexity, summed.
     */
    public static final MetricDefinition TOTAL_CYCLOMATIC_COMPLEXITY =
        define(
            "package.cc-total",
            Aggregation.SUM,
            TotalCyclomaticComplexityCalculator::new
        );

    /**
     * True comment ratio from its own calculator, declared RATIO like COMMENT_RATIO.
     */
    public static final MetricDefinition TRUE_COMMENT_RATIO =
        define(
            "package.true-comment-ratio",
            Aggregation.RATIO,
            TrueCommentRatioCalculator::new
        );

    /**
     * Recursive twin of TRUE_COMMENT_RATIO.
     */
    public static final MetricDefinition TRUE_COMMENT_RATIO_RECURSIVE =
        define(
            "package-recursive.true-comment-ratio",
            Aggregation.RATIO,
            TrueCommentRatioCalculator::new
        ).recursive();

    /// List of all metrics.
    public static final List<MetricDefinition> ALL = List.of(
        ABSTRACTNESS,
        ADJUSTED_LEVEL_ORDER,
        AFFERENT_COUPLING,
        AVERAGE_COGNITIVE_COMPLEXITY,
        AVERAGE_CYCLOMATIC_COMPLEXITY,
        COMMENT_LINES_OF_CODE,
        COMMENT_LINES_OF_CODE_RECURSIVE,
        COMMENT_RATIO,
        COMMENT_RATIO_RECURSIVE,
        DISTANCE,
        EFFERENT_COUPLING,
        ENCAPSULATION_RATIO,
        INSTABILITY,
        JAVADOC_LINES_OF_CODE,
        JAVADOC_LINES_OF_CODE_RECURSIVE,
        LEVEL_ORDER,
        LINES_OF_CODE,
        LINES_OF_CODE_RECURSIVE,
        LINES_OF_PRODUCT_CODE,
        LINES_OF_PRODUCT_CODE_RECURSIVE,
        LINES_OF_TEST_CODE,
        LINES_OF_TEST_CODE_RECURSIVE,
        MAXIMUM_COGNITIVE_COMPLEXITY,
        NUM_ABSTRACT_CLASSES,
        NUM_ABSTRACT_CLASSES_RECURSIVE,
        NUM_ANNOTATION_CLASSES,
        NUM_ANNOTATION_CLASSES_RECURSIVE,
        NUM_ANONYMOUS_CLASSES,
        NUM_CLASSES,
        NUM_CLASSES_RECURSIVE,
        NUM_CONCRETE_CLASSES,
        NUM_CONCRETE_CLASSES_RECURSIVE,
        NUM_CYCLIC_DEPENDENCIES,
        NUM_DEPENDENCY_PACKAGES,
        NUM_DEPENDENT_PACKAGES,
        NUM_ENUM_CLASSES,
        NUM_ENUM_CLASSES_RECURSIVE,
        NUM_INTERFACES,
        NUM_INTERFACES_RECURSIVE,
        NUM_LAMBDAS,
        NUM_LEAF_CLASSES,
        NUM_LEAF_CLASSES_RECURSIVE,
        NUM_METHODS,
        NUM_METHODS_RECURSIVE,
        NUM_PRODUCT_CLASSES,
        NUM_PRODUCT_CLASSES_RECURSIVE,
        NUM_ROOT_CLASSES,
        NUM_ROOT_CLASSES_RECURSIVE,
        NUM_TEST_ASSERTS,
        NUM_TEST_ASSERTS_RECURSIVE,
        NUM_TEST_CASES,
        NUM_TEST_CASES_RECURSIVE,
        NUM_TEST_CLASSES,
        NUM_TEST_CLASSES_RECURSIVE,
        NUM_TEST_METHODS,
        NUM_TEST_METHODS_RECURSIVE,
        NUM_TOP_LEVEL_CLASSES,
        NUM_TOP_LEVEL_CLASSES_RECURSIVE,
        NUM_TOP_LEVEL_INTERFACES,
        NUM_TOP_LEVEL_INTERFACES_RECURSIVE,
        NUM_TRANSITIVE_DEPENDENCY_PACKAGES,
        NUM_TRANSITIVE_DEPENDENT_PACKAGES,
        PERCENT_CLASSES_JAVADOCED,
        PERCENT_CLASSES_JAVADOCED_RECURSIVE,
        PERCENT_FIELDS_JAVADOCED,
        PERCENT_FIELDS_JAVADOCED_RECURSIVE,
        PERCENT_METHODS_JAVADOCED,
        PERCENT_METHODS_JAVADOCED_RECURSIVE,
        SOURCE_LINES_OF_CODE,
        SOURCE_LINES_OF_CODE_PRODUCT,
        SOURCE_LINES_OF_CODE_PRODUCT_RECURSIVE,
        SOURCE_LINES_OF_CODE_RECURSIVE,
        SOURCE_LINES_OF_CODE_TEST,
        SOURCE_LINES_OF_CODE_TEST_RECURSIVE,
        TEST_RATIO,
        TODO_COMMENT_COUNT,
        TODO_COMMENT_COUNT_RECURSIVE,
        TOTAL_COGNITIVE_COMPLEXITY,
        TOTAL_CYCLOMATIC_COMPLEXITY,
        TRUE_COMMENT_RATIO,
        TRUE_COMMENT_RATIO_RECURSIVE
    );

    /// Defines a new package-level metric (see [MetricDefinition#define]).
    private static MetricDefinition define(
        final String id,
        final Aggregation aggregation,
        final Function<? super Metric, ? extends MetricComputation> computation
    ) {
        // Forwards to MetricDefinition.define with MetricLevel.PACKAGE fixed, so no constant here
        // can choose another level. The wildcard bounds on the function let any constructor
        // reference that accepts a Metric supertype and returns a MetricComputation subtype fit.
        return MetricDefinition.define(id, MetricLevel.PACKAGE, aggregation, computation);
    }

    private PackageMetrics() {
        // Private constructor for utility class.
    }
}
