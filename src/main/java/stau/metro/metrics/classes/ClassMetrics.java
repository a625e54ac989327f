/*
 * Declares every built-in class-level metric as a public constant and gathers them into one list.
 * Each ordinary constant goes through define, which pairs a string id and an aggregation with a
 * factory that constructs a new calculator; every factory here ignores the Metric argument it is
 * given. Dependency-graph metrics go through dependencyMetric instead, which wraps an int-valued
 * query over a DependencyMap and the measured class. Some derived counts are computed inline: the
 * cyclic-dependency count subtracts one from the size of the strongly connected component, so a
 * component of three classes reports 2 and a lone class reports 0.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;

import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntBiFunction;

import stau.metro.core.Aggregation;
import stau.metro.core.Metric;
import stau.metro.core.MetricComputation;
import stau.metro.core.MetricDefinition;
import stau.metro.core.MetricLevel;
import stau.metro.metrics.complexity.HalsteadVisitor;
import stau.metro.metrics.complexity.PathCount;
import stau.metro.metrics.dependency.DependencyMap;
import stau.metro.metrics.dependency.TypeDependencyCalculator;
import stau.metro.metrics.psi.ClassTraits;

/**
 * All built-in class scoped metrics grouped together.
 */
public final class ClassMetrics {

    /** Measurement of the attribute ATFD (Access To Foreign Data). */
    public static final MetricDefinition ACCESS_TO_FOREIGN_DATA = define("class.atfd",
            Aggregation.NONE, m -> new AccessToForeignDataClassCalculator());

    /** Adjusted level order of the class in the dependency graph. */
    public static final MetricDefinition ADJUSTED_LEVEL_ORDER = dependencyMetric("class.adjusted-level-order",
            DependencyMap::calculateAdjustedLevelOrder);

    /** Average cognitive complexity of the class's methods. */
    public static final MetricDefinition AVERAGE_COGNITIVE_COMPLEXITY = define("class.cognitive-avg",
            Aggregation.AVERAGE, m -> new AverageCognitiveComplexityClassCalculator());

    /** Average maintainability index of the class's methods. */
    public static final MetricDefinition AVERAGE_MAINTAINABILITY_INDEX = define("class.mi-avg",
            Aggregation.AVERAGE, m -> new MaintainabilityIndexClassCalculator(true));

    /** Average complexity of the class's operations. */
    public static final MetricDefinition AVERAGE_OPERATION_COMPLEXITY = define("class.ocavg",
            Aggregation.AVERAGE, m -> new AverageOperationComplexityCalculator());

    /** Average number of parameters of the class's operations. */
    public static final MetricDefinition AVERAGE_OPERATION_PARAMETERS = define("class.opavg",
            Aggregation.AVERAGE, m -> new AverageOperationParametersCalculator());

    /** Average size of the class's operations. */
    public static final MetricDefinition AVERAGE_OPERATION_SIZE = define("class.osavg",
            Aggregation.AVERAGE, m -> new AverageOperationSizeCalculator());

    /** Measurement of the attribute CSA (Class Size, Attributes). */
    public static final MetricDefinition CLASS_SIZE_ATTRIBUTES = define("class.csa",
            Aggregation.SUM, m -> new ClassSizeAttributesCalculator());

    /** Measurement of the attribute CSOA (Class Size, Operations and Attributes). */
    public static final MetricDefinition CLASS_SIZE_OPERATIONS_ATTRIBUTES = define("class.csoa",
            Aggregation.SUM, m -> new ClassSizeOperationsAttributesCalculator());

    /** Measurement of the attribute CSO (Class Size, Operations). */
    public static final MetricDefinition CLASS_SIZE_OPERATIONS = define("class.cso",
            Aggregation.SUM, m -> new ClassSizeOperationsCalculator());

    /** Measurement of the attribute CLOC (Comment Lines of Code). */
    public static final MetricDefinition COMMENT_LINES_OF_CODE = define("class.cloc",
            Aggregation.SUM,
            m -> new CommentLinesOfCodeTypeCalculator(ClassTraits::isMeasuredClass));

    /** Comment ratio of the class. */
    public static final MetricDefinition COMMENT_RATIO = define("class.comment-ratio",
            Aggregation.RATIO,
            m -> new CommentRatioTypeCalculator(ClassTraits::isMeasuredClass));

    /** Number of non-test classes that this class references. */
    public static final MetricDefinition COUPLING_BETWEEN_OBJECTS = dependencyMetric("class.cbo",
            TypeDependencyCalculator::coupling);

    /** Number of classes (including tests) that this class references. */
    public static final MetricDefinition COUPLING_BETWEEN_OBJECTS_WITH_TESTS = dependencyMetric("class.cbo-with-tests",
            TypeDependencyCalculator::couplingWithTests);

    /** Depth of the class in the inheritance tree. */
    public static final MetricDefinition DEPTH_OF_INHERITANCE = define("class.dit",
            Aggregation.NONE, m -> new DepthOfInheritanceCalculator());

    /** Halstead bug estimate for the class. */
    public static final MetricDefinition HALSTEAD_BUGS = define("class.halstead-bugs",
            Aggregation.NONE, m -> new HalsteadClassCalculator(HalsteadVisitor::getBugs));

    /** Halstead difficulty for the class. */
    public static final MetricDefinition HALSTEAD_DIFFICULTY = define("class.halstead-difficulty",
            Aggregation.NONE, m -> new HalsteadClassCalculator(HalsteadVisitor::getDifficulty));

    /** Halstead effort for the class. */
    public static final MetricDefinition HALSTEAD_EFFORT = define("class.halstead-effort",
            Aggregation.NONE, m -> new HalsteadClassCalculator(HalsteadVisitor::getEffort));

    /** Halstead length for the class. */
    public static final MetricDefinition HALSTEAD_LENGTH = define("class.halstead-length",
            Aggregation.NONE, m -> new HalsteadClassCalculator(HalsteadVisitor::getLength));

    /** Halstead vocabulary for the class. */
    public static final MetricDefinition HALSTEAD_VOCABULARY = define("class.halstead-vocabulary",
            Aggregation.NONE, m -> new HalsteadClassCalculator(HalsteadVisitor::getVocabulary));

    /** Halstead volume for the class. */
    public static final MetricDefinition HALSTEAD_VOLUME = define("class.halstead-volume",
            Aggregation.NONE, m -> new HalsteadClassCalculator(HalsteadVisitor::getVolume));

    /** Measurement of the attribute JLOC (Javadoc Lines of Code). */
    public static final MetricDefinition JAVADOC_LINES_OF_CODE = define("class.jloc",
            Aggregation.SUM,
            m -> new JavadocLinesOfCodeTypeCalculator(ClassTraits::isMeasuredClass));

    /** Metric for calculating LCOM (Lack of Cohesion of Methods). */
    public static final MetricDefinition LACK_OF_COHESION_OF_METHODS = define("class.lcom",
            Aggregation.NONE, m -> new LackOfCohesionOfMethodsClassCalculator());

    /** Measurement of the attribute LCOM* (Lack of Cohesion of Methods) (Henderson-Sellers version) */
    public static final MetricDefinition LACK_OF_COHESION_HENDERSON_SELLERS = define("class.lcom-hs",
            Aggregation.NONE, m -> new AttributeCohesionClassCalculator(AttributeUses::lackOfCohesionHendersonSellers));

    /** Level order of the class in the dependency graph. */
    public static final MetricDefinition LEVEL_ORDER = dependencyMetric("class.level-order",
            DependencyMap::calculateLevelOrder);

    /** Measurement of the attribute LOC (Lines of Code). */
    public static final MetricDefinition LINES_OF_CODE = define("class.loc",
            Aggregation.SUM,
            m -> new LinesOfCodeTypeCalculator(ClassTraits::isMeasuredClass));

    /** Attribute metric: Loose Class Cohesion. */
    public static final MetricDefinition LOOSE_CLASS_COHESION = define("class.lcc",
            Aggregation.RATIO, m -> new AttributeCohesionClassCalculator(AttributeUses::looseClassCohesion));

    /** Maximum cognitive complexity of the class's methods. */
    public static final MetricDefinition MAXIMUM_COGNITIVE_COMPLEXITY = define("class.cognitive-max",
            Aggregation.NONE, m -> new MaximumCognitiveComplexityClassCalculator());

    /** Maximum NPath complexity of the class's operations, saturating at the path count's cap. */
    public static final MetricDefinition MAXIMUM_NPATH_COMPLEXITY = define("class.npath-max",
            Aggregation.NONE, m -> new MaximumNPathComplexityCalculator()).saturatingAt(PathCount.CAP);

    /** Maximum complexity of the class's operations. */
    public static final MetricDefinition MAXIMUM_OPERATION_COMPLEXITY = define("class.ocmax",
            Aggregation.NONE, m -> new MaximumOperationComplexityCalculator());

    /** Maximum size of the class's operations. */
    public static final MetricDefinition MAXIMUM_OPERATION_SIZE = define("class.osmax",
            Aggregation.NONE, m -> new MaximumOperationSizeCalculator());

    /** Measurement of the attribute MPC (Message Passing Coupling). */
    public static final MetricDefinition MESSAGE_PASSING_COUPLING = define("class.mpc",
            Aggregation.NONE, m -> new MessagePassingCouplingClassCalculator());

    /** Minimum maintainability index of the class's methods. */
    public static final MetricDefinition MINIMUM_MAINTAINABILITY_INDEX = define("class.mi-min",
            Aggregation.NONE, m -> new MaintainabilityIndexClassCalculator(false));

    /** Measurement of the attribute NAAC (Number of Attributes Added). */
    public static final MetricDefinition NUM_ATTRIBUTES_ADDED = define("class.naac",
            Aggregation.SUM, m -> new NumAttributesAddedCalculator());

    /** Measurement of the attribute NAIC (Number of Attributes Inherited). */
    public static final MetricDefinition NUM_ATTRIBUTES_INHERITED = define("class.naic",
            Aggregation.SUM, m -> new NumAttributesInheritedCalculator());

    /** Metric for calculating NOC (Number of Children). */
    public static final MetricDefinition NUM_CHILDREN = define("class.noc",
            Aggregation.NONE, m -> new NumberOfChildrenCalculator());

    /** Number of commands in the class. */
    public static final MetricDefinition NUM_COMMANDS = define("class.commands",
            Aggregation.SUM, m -> new NumCommandsClassCalculator());

    /** Number of constructors in the class. */
    public static final MetricDefinition NUM_CONSTRUCTORS = define("class.constructors",
            Aggregation.SUM, m -> new NumConstructorsCalculator());

    /** Number of strongly-connected cyclic dependencies. */
    public static final MetricDefinition NUM_CYCLIC_DEPENDENCIES = dependencyMetric("class.cyclic-dependencies",
            (map, aType) -> map.calculateStronglyConnectedComponents(aType).size() - 1);

    /** Number of classes that this class depends on. */
    public static final MetricDefinition NUM_DEPENDENCIES = dependencyMetric("class.dependencies",
            (map, aType) -> map.calculateDependencies(aType).size());

    /** Number of classes (excluding tests) that depend on this class. */
    public static final MetricDefinition NUM_DEPENDENTS = dependencyMetric("class.dependents",
            (map, aType) -> map.calculateDependents(aType).size());

    /** Number of classes (including tests) that depend on this class. */
    public static final MetricDefinition NUM_DEPENDENTS_WITH_TESTS = dependencyMetric("class.dependents-with-tests",
            (map, aType) -> map.calculateDependentsWithTests(aType).size());

    /** Number of inner classes of this class. */
    public static final MetricDefinition NUM_INNER_CLASSES = define("class.inner-classes",
            Aggregation.NONE, m -> new NumInnerClassesCalculator());

    /** Number of interfaces that this class implements. */
    public static final MetricDefinition NUM_INTERFACES_IMPLEMENTED = define("class.interfaces-implemented",
            Aggregation.NONE, m -> new NumInterfacesImplementedCalculator());

    /** Measurement of the attribute NOAC (Number of Operations Added). */
    public static final MetricDefinition NUM_OPERATIONS_ADDED = define("class.noac",
            Aggregation.SUM, m -> new NumOperationsAddedCalculator());

    /** Measurement of the attribute NOIC (Number of Operations Inherited). */
    public static final MetricDefinition NUM_OPERATIONS_INHERITED = define("class.noic",
            Aggregation.SUM, m -> new NumOperationsInheritedCalculator());

    /** Measurement of the attribute NOOC (Number of Operations Overridden). */
    public static final MetricDefinition NUM_OPERATIONS_OVERRIDDEN = define("class.nooc",
            Aggregation.SUM, m -> new NumOperationsOverriddenCalculator());

    /** Number of packages that this class depends on. */
    public static final MetricDefinition NUM_PACKAGE_DEPENDENCIES = dependencyMetric("class.package-dependencies",
            (map, aType) -> map.calculatePackageDependencies(aType).size());

    /** Number of packages that depend on this class. */
    public static final MetricDefinition NUM_PACKAGE_DEPENDENTS = dependencyMetric("class.dependent-packages",
            (map, aType) -> map.calculatePackageDependents(aType).size());

    /** Number of queries in the class. */
    public static final MetricDefinition NUM_QUERIES = define("class.queries",
            Aggregation.SUM, m -> new NumQueriesClassCalculator());

    /** Number of statements in the class. */
    public static final MetricDefinition NUM_STATEMENTS = define("class.statements",
            Aggregation.SUM, m -> new NumStatementsClassCalculator());

    /** Measurement of the number of subclasses. */
    public static final MetricDefinition NUM_SUBCLASSES = define("class.subclasses",
            Aggregation.NONE, m -> new NumSubclassesCalculator());

    /** Number of test assertions in the class. */
    public static final MetricDefinition NUM_TEST_ASSERTS = define("class.test-assertions",
            Aggregation.SUM, m -> new NumTestAssertsClassCalculator());

    /** Number of test methods in the class. */
    public static final MetricDefinition NUM_TEST_METHODS = define("class.test-methods",
            Aggregation.SUM, m -> new NumTestMethodsClassCalculator());

    /** Number of transitive dependencies. */
    public static final MetricDefinition NUM_TRANSITIVE_DEPENDENCIES = dependencyMetric("class.transitive-dependencies",
            DependencyMap::calculateTransitiveDependencies);

    /** Number of transitive dependents (excluding tests). */
    public static final MetricDefinition NUM_TRANSITIVE_DEPENDENTS = dependencyMetric("class.transitive-dependents",
            DependencyMap::calculateTransitiveDependents);

    /** Number of transitive dependents including tests. */
    public static final MetricDefinition NUM_TRANSITIVE_DEPENDENTS_WITH_TESTS =
            dependencyMetric("class.transitive-dependents-with-tests",
                    DependencyMap::calculateTransitiveDependentsWithTests);

    /** Number of generic type parameters on the class. */
    public static final MetricDefinition NUM_TYPE_PARAMETERS = define("class.type-parameters",
            Aggregation.NONE,
            m -> new NumTypeParametersTypeCalculator(ClassTraits::isMeasuredClass));

    /** Percent of fields which are Javadoced. */
    public static final MetricDefinition PERCENT_FIELDS_JAVADOCED = define("class.javadoc-field-coverage",
            Aggregation.RATIO, m -> new PercentFieldsJavadocedClassCalculator());

    /** Percent of methods which are Javadoced. */
    public static final MetricDefinition PERCENT_METHODS_JAVADOCED = define("class.javadoc-method-coverage",
            Aggregation.RATIO,
            m -> new PercentMethodsJavadocedTypeCalculator(ClassTraits::isMeasuredClass));

    /** Measurement of the attribute RFC (Response for Class). */
    public static final MetricDefinition RESPONSE_FOR_CLASS = define("class.rfc",
            Aggregation.NONE, m -> new ResponseForClassCalculator());

    /** Measurement of the attribute NCLOC (Non-comment Lines of Code). */
    public static final MetricDefinition SOURCE_LINES_OF_CODE = define("class.ncloc",
            Aggregation.SUM,
            m -> new SourceLinesOfCodeTypeCalculator(ClassTraits::isMeasuredClass));

    /** Measurement of the attribute TCC (Tight Class Cohesion). */
    public static final MetricDefinition TIGHT_CLASS_COHESION = define("class.tcc",
            Aggregation.RATIO, m -> new AttributeCohesionClassCalculator(AttributeUses::tightClassCohesion));

    /** Total cognitive complexity of the class's methods. */
    public static final MetricDefinition TOTAL_COGNITIVE_COMPLEXITY = define("class.cognitive-total",
            Aggregation.SUM, m -> new TotalCognitiveComplexityClassCalculator());

    /** Measurement of the number of TODO tasks in the comments. */
    public static final MetricDefinition TODO_COMMENT_COUNT = define("class.todo-comments",
            Aggregation.SUM,
            m -> new TodoCommentCountTypeCalculator(ClassTraits::isMeasuredClass));

    /** True comment ratio of the class. */
    public static final MetricDefinition TRUE_COMMENT_RATIO = define("class.true-comment-ratio",
            Aggregation.RATIO,
            m -> new TrueCommentRatioTypeCalculator(ClassTraits::isMeasuredClass));

    /** Measurement of the attribute WOC (Weight of Class). */
    public static final MetricDefinition WEIGHT_OF_CLASS = define("class.woc",
            Aggregation.RATIO, m -> new WeightOfClassCalculator());

    /** Metric for calculating WMC (Weighted Method Complexity). */
    public static final MetricDefinition WEIGHTED_METHOD_COMPLEXITY = define("class.wmc",
            Aggregation.SUM, m -> new WeightedMethodComplexityCalculator());

    /**
     * Holds every constant above, and a constant left out here is absent from ALL even though it
     * is still declared. It must stay below all the constants: static fields initialize in textual
     * order, so moving it higher would pass still-null fields to List.of. List.of rejects null
     * elements with a NullPointerException, which would fail class initialization. The resulting
     * list is immutable. Its order is the order written here, sorted by constant name rather than
     * by declaration order.
     */
    public static final List<MetricDefinition> ALL = List.of(
            ACCESS_TO_FOREIGN_DATA,
            ADJUSTED_LEVEL_ORDER,
            AVERAGE_COGNITIVE_COMPLEXITY,
            AVERAGE_MAINTAINABILITY_INDEX,
            AVERAGE_OPERATION_COMPLEXITY,
            AVERAGE_OPERATION_PARAMETERS,
            AVERAGE_OPERATION_SIZE,
            CLASS_SIZE_ATTRIBUTES,
            CLASS_SIZE_OPERATIONS,
            CLASS_SIZE_OPERATIONS_ATTRIBUTES,
            COMMENT_LINES_OF_CODE,
            COMMENT_RATIO,
            COUPLING_BETWEEN_OBJECTS,
            COUPLING_BETWEEN_OBJECTS_WITH_TESTS,
            DEPTH_OF_INHERITANCE,
            HALSTEAD_BUGS,
            HALSTEAD_DIFFICULTY,
            HALSTEAD_EFFORT,
            HALSTEAD_LENGTH,
            HALSTEAD_VOCABULARY,
            HALSTEAD_VOLUME,
            JAVADOC_LINES_OF_CODE,
            LACK_OF_COHESION_HENDERSON_SELLERS,
            LACK_OF_COHESION_OF_METHODS,
            LEVEL_ORDER,
            LINES_OF_CODE,
            LOOSE_CLASS_COHESION,
            MAXIMUM_COGNITIVE_COMPLEXITY,
            MAXIMUM_NPATH_COMPLEXITY,
            MAXIMUM_OPERATION_COMPLEXITY,
            MAXIMUM_OPERATION_SIZE,
            MESSAGE_PASSING_COUPLING,
            MINIMUM_MAINTAINABILITY_INDEX,
            NUM_ATTRIBUTES_ADDED,
            NUM_ATTRIBUTES_INHERITED,
            NUM_CHILDREN,
            NUM_COMMANDS,
            NUM_CONSTRUCTORS,
            NUM_CYCLIC_DEPENDENCIES,
            NUM_DEPENDENCIES,
            NUM_DEPENDENTS,
            NUM_DEPENDENTS_WITH_TESTS,
            NUM_INNER_CLASSES,
            NUM_INTERFACES_IMPLEMENTED,
            NUM_OPERATIONS_ADDED,
            NUM_OPERATIONS_INHERITED,
            NUM_OPERATIONS_OVERRIDDEN,
            NUM_PACKAGE_DEPENDENCIES,
            NUM_PACKAGE_DEPENDENTS,
            NUM_QUERIES,
            NUM_STATEMENTS,
            NUM_SUBCLASSES,
            NUM_TEST_ASSERTS,
            NUM_TEST_METHODS,
            NUM_TRANSITIVE_DEPENDENCIES,
            NUM_TRANSITIVE_DEPENDENTS,
            NUM_TRANSITIVE_DEPENDENTS_WITH_TESTS,
            NUM_TYPE_PARAMETERS,
            PERCENT_FIELDS_JAVADOCED,
            PERCENT_METHODS_JAVADOCED,
            RESPONSE_FOR_CLASS,
            SOURCE_LINES_OF_CODE,
            TIGHT_CLASS_COHESION,
            TODO_COMMENT_COUNT,
            TOTAL_COGNITIVE_COMPLEXITY,
            TRUE_COMMENT_RATIO,
            WEIGHTED_METHOD_COMPLEXITY,
            WEIGHT_OF_CLASS
    );

    /** Builds a class-level metric backed by project type dependencies. */
    private static MetricDefinition dependencyMetric(String id, ToIntBiFunction<DependencyMap, PsiClass> query) {
        // Every dependency metric gets Aggregation.NONE and TypeKind.CLASS, so only the
        // int-returning query differs between them. The query receives the DependencyMap and the
        // class being measured; for NUM_DEPENDENCIES it returns the size of calculateDependencies
        // for that class. The requiring(DependencyMap.INPUT) call is chained onto the definition
        // that define returns, and this is the only place in the class that attaches that input.
        return define(id, Aggregation.NONE,
                        m -> new TypeDependencyCalculator(TypeDependencyCalculator.TypeKind.CLASS, query))
                .requiring(DependencyMap.INPUT);
    }

    /** Convenience wrapper around {@link MetricDefinition#define} for class-scoped metrics. */
    private static MetricDefinition define(String id, Aggregation aggregation,
                                          Function<? super Metric, ? extends MetricComputation> factory) {
        // Fixes the level to MetricLevel.CLASS for every constant in this class, so callers choose
        // only the id, the aggregation and the factory. Any further settings are chained onto the
        // returned definition, as MAXIMUM_NPATH_COMPLEXITY does with saturatingAt(PathCount.CAP).
        return MetricDefinition.define(id, MetricLevel.CLASS, aggregation, factory);
    }

    /**
     * Private and empty, so the class cannot be instantiated and serves only as a holder for the
     * static definitions.
     */
    private ClassMetrics() {
    }
}
