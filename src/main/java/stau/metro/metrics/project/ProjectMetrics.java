/*
 * Declares the project-level metric catalogue as static constants, each built through define,
 * which fixes the level to PROJECT and pairs an id, an aggregation mode and a factory that turns a
 * Metric into its MetricComputation. Every id carries the "project." prefix, and the file-based,
 * class-based and method-based counts reuse a few shared calculators configured by a measure, a
 * kind or a predicate. The constants are then gathered into two immutable lists, GENERAL and JAVA,
 * which together hold each of the 51 definitions exactly once. Because static fields initialise in
 * textual order, all definitions must stay above the lists that name them.
 */
package stau.metro.metrics.project;

import com.intellij.ide.highlighter.JavaFileType;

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
import stau.metro.metrics.dependency.DependencyMap;
import stau.metro.metrics.psi.FileTypes;
import stau.metro.metrics.psi.JUnitElements;
import stau.metro.metrics.psi.TestSources;

/**
 * Project-level aggregations over the entire project.
 */
public final class ProjectMetrics {

    /**
     * Calculators referenced without an import, like this one, live in this same package; each
     * ClassName::new reference compiles only because that class has a constructor accepting a
     * Metric, matching the factory type in define. The hiding, inheritance, coupling and
     * polymorphism factors all use RATIO aggregation.
     */
    public static final MetricDefinition ATTRIBUTE_HIDING_FACTOR = define("project.ahf", Aggregation.RATIO,                      AttributeHidingFactorProjectCalculator::new);
    public static final MetricDefinition ATTRIBUTE_INHERITANCE_FACTOR = define("project.aif", Aggregation.RATIO,               AttributeInheritanceFactorProjectCalculator::new);
    /**
     * Both complexity averages aggregate with AVERAGE, while the matching totals further down use
     * SUM over the same kind of complexity.
     */
    public static final MetricDefinition AVERAGE_COGNITIVE_COMPLEXITY = define("project.cognitive-avg", Aggregation.AVERAGE,   AverageCognitiveComplexityCalculator::new);
    public static final MetricDefinition AVERAGE_CYCLOMATIC_COMPLEXITY = define("project.cc-avg", Aggregation.AVERAGE,          AverageCyclomaticComplexityCalculator::new);
    /**
     * Pure line and element counts such as this one use SUM, whereas derived proportions like the
     * comment ratio on the next line use RATIO.
     */
    public static final MetricDefinition COMMENT_LINES_OF_CODE = define("project.cloc", Aggregation.SUM,                         CommentLinesCalculator::new);
    public static final MetricDefinition COMMENT_RATIO = define("project.comment-ratio", Aggregation.RATIO,                       CommentRatioCalculator::new);
    /**
     * This is the only definition that calls requiring, declaring DependencyMap.INPUT as an input;
     * the field holds the definition returned by requiring, not the bare result of define.
     */
    public static final MetricDefinition COUPLING_FACTOR = define("project.cf", Aggregation.RATIO,                                CouplingFactorProjectCalculator::new)
            .requiring(DependencyMap.INPUT);
    public static final MetricDefinition JAVADOC_LINES_OF_CODE = define("project.jloc", Aggregation.SUM,                          JavadocLinesCalculator::new);
    /**
     * FileMeasureCalculator takes the metric, which FileMeasure to read and a per-file predicate;
     * the predicate file -> true accepts every file, so this counts lines across all files
     * regardless of type or source set.
     */
    public static final MetricDefinition LINES_OF_CODE = define("project.loc", Aggregation.SUM,                                   m ->  new FileMeasureCalculator(m, FileMeasure.LINES, file -> true));
    /**
     * The HTML and XML variants look their file type up by name through FileTypes.byName, while
     * the Java variants pass JavaFileType.INSTANCE directly; only the type filter differs between
     * these definitions.
     */
    public static final MetricDefinition LINES_OF_HTML = define("project.html-lines", Aggregation.SUM,                            m ->  new FileMeasureCalculator(m, FileMeasure.LINES, FileMeasureCalculator.ofType(FileTypes.byName("HTML"))));
    public static final MetricDefinition LINES_OF_JAVA = define("project.java-lines", Aggregation.SUM,                            m ->  new FileMeasureCalculator(m, FileMeasure.LINES, FileMeasureCalculator.ofType(JavaFileType.INSTANCE)));
    /**
     * The product and test variants keep the LINES measure and swap the predicate for
     * TestSources::isProductionCode or TestSources::isTestCode, choosing which files contribute.
     */
    public static final MetricDefinition LINES_OF_PRODUCT_CODE = define("project.loc-product", Aggregation.SUM,                   m ->  new FileMeasureCalculator(m, FileMeasure.LINES, TestSources::isProductionCode));
    public static final MetricDefinition LINES_OF_TEST_CODE = define("project.loc-test", Aggregation.SUM,                         m ->  new FileMeasureCalculator(m, FileMeasure.LINES, TestSources::isTestCode));
    public static final MetricDefinition LINES_OF_XML = define("project.xml-lines", Aggregation.SUM,                              m ->  new FileMeasureCalculator(m, FileMeasure.LINES, FileMeasureCalculator.ofType(FileTypes.byName("XML"))));
    /**
     * The maximum uses NONE rather than SUM or AVERAGE, since adding or averaging maxima would not
     * yield a maximum.
     */
    public static final MetricDefinition MAXIMUM_COGNITIVE_COMPLEXITY = define("project.cognitive-max", Aggregation.NONE,        MaximumCognitiveComplexityCalculator::new);
    public static final MetricDefinition METHOD_HIDING_FACTOR = define("project.mhf", Aggregation.RATIO,                         MethodHidingFactorProjectCalculator::new);
    public static final MetricDefinition METHOD_INHERITANCE_FACTOR = define("project.mif", Aggregation.RATIO,                     MethodInheritanceFactorProjectCalculator::new);
    /**
     * Every class count shares ClassCountCalculator and differs only in the ClassKinds value
     * passed, for example ABSTRACT here and ALL for project.classes; adding a new class count
     * means adding a ClassKinds value and one line like this.
     */
    public static final MetricDefinition NUM_ABSTRACT_CLASSES = define("project.abstract-classes", Aggregation.SUM,              m ->  new ClassCountCalculator(m, ClassKinds.ABSTRACT));
    public static final MetricDefinition NUM_ANNOTATION_CLASSES = define("project.annotation-interfaces", Aggregation.SUM,        m ->  new ClassCountCalculator(m, ClassKinds.ANNOTATION));
    public static final MetricDefinition NUM_CLASSES = define("project.classes", Aggregation.SUM,                                 m ->  new ClassCountCalculator(m, ClassKinds.ALL));
    public static final MetricDefinition NUM_CONCRETE_CLASSES = define("project.concrete-classes", Aggregation.SUM,               m ->  new ClassCountCalculator(m, ClassKinds.CONCRETE));
    public static final MetricDefinition NUM_ENUM_CLASSES = define("project.enum-classes", Aggregation.SUM,                        m ->  new ClassCountCalculator(m, ClassKinds.ENUM));
    /**
     * FileMeasure.FILES counts files instead of lines; with the same predicates as the line
     * metrics, project.files, project.html-files, project.java-files and project.xml-files mirror
     * project.loc and its typed variants.
     */
    public static final MetricDefinition NUM_FILES = define("project.files", Aggregation.SUM,                                     m ->  new FileMeasureCalculator(m, FileMeasure.FILES, file -> true));
    public static final MetricDefinition NUM_HTML_FILES = define("project.html-files", Aggregation.SUM,                           m ->  new FileMeasureCalculator(m, FileMeasure.FILES, FileMeasureCalculator.ofType(FileTypes.byName("HTML"))));
    public static final MetricDefinition NUM_INTERFACES = define("project.interfaces", Aggregation.SUM,                           m ->  new ClassCountCalculator(m, ClassKinds.INTERFACE));
    public static final MetricDefinition NUM_JAVA_FILES = define("project.java-files", Aggregation.SUM,                           m ->  new FileMeasureCalculator(m, FileMeasure.FILES, FileMeasureCalculator.ofType(JavaFileType.INSTANCE)));
    public static final MetricDefinition NUM_LEAF_CLASSES = define("project.leaf-classes", Aggregation.SUM,                       m ->  new ClassCountCalculator(m, ClassKinds.LEAF));
    /**
     * The predicate method -> true accepts every method, so each method adds one to the count.
     */
    public static final MetricDefinition NUM_METHODS = define("project.methods", Aggregation.SUM,                                m ->  new MethodCountCalculator(m, method -> true));
    /**
     * Module and package counts come from calculators in this package and aggregate with SUM like
     * the other plain counts.
     */
    public static final MetricDefinition NUM_MODULES_IN_PROJECT = define("project.modules", Aggregation.SUM,                     NumModulesInProjectCalculator::new);
    public static final MetricDefinition NUM_PACKAGES = define("project.packages", Aggregation.SUM,                              NumPackagesCalculator::new);
    public static final MetricDefinition NUM_PRODUCT_CLASSES = define("project.product-classes", Aggregation.SUM,                m ->  new ClassCountCalculator(m, ClassKinds.PRODUCT));
    public static final MetricDefinition NUM_ROOT_CLASSES = define("project.root-classes", Aggregation.SUM,                       m ->  new ClassCountCalculator(m, ClassKinds.ROOT));
    public static final MetricDefinition NUM_TEST_ASSERTS = define("project.test-assertions", Aggregation.SUM,                   TestAssertCountCalculator::new);
    public static final MetricDefinition NUM_TEST_CASES = define("project.test-cases", Aggregation.SUM,                           m ->  new ClassCountCalculator(m, ClassKinds.TEST_CASE));
    public static final MetricDefinition NUM_TEST_CLASSES = define("project.test-classes", Aggregation.SUM,                       m ->  new ClassCountCalculator(m, ClassKinds.TEST));
    /**
     * Unlike project.methods, this uses the weighted form of MethodCountCalculator, passing
     * JUnitElements::testCount as a per-method function instead of a yes-or-no predicate, so a
     * method can add more or less than one to the total.
     */
    public static final MetricDefinition NUM_TEST_METHODS = define("project.test-methods", Aggregation.SUM,                       m ->  MethodCountCalculator.weighted(m, JUnitElements::testCount));
    public static final MetricDefinition NUM_TOP_LEVEL_CLASSES = define("project.top-level-classes", Aggregation.SUM,             m ->  new ClassCountCalculator(m, ClassKinds.TOP_LEVEL_CLASS));
    public static final MetricDefinition NUM_TOP_LEVEL_INTERFACES = define("project.top-level-interfaces", Aggregation.SUM,       m ->  new ClassCountCalculator(m, ClassKinds.TOP_LEVEL_INTERFACE));
    public static final MetricDefinition NUM_XML_FILES = define("project.xml-files", Aggregation.SUM,                             m ->  new FileMeasureCalculator(m, FileMeasure.FILES, FileMeasureCalculator.ofType(FileTypes.byName("XML"))));
    /**
     * The three coverage metrics share PercentJavadocedCalculator and Rows.PER_COUNTED_ELEMENT,
     * differing only in JavadocTarget (CLASSES, FIELDS or METHODS), and aggregate as RATIO.
     */
    public static final MetricDefinition PERCENT_CLASSES_JAVADOCED = define("project.javadoc-class-coverage", Aggregation.RATIO, m ->  new PercentJavadocedCalculator(m, JavadocTarget.CLASSES, Rows.PER_COUNTED_ELEMENT));
    public static final MetricDefinition PERCENT_FIELDS_JAVADOCED = define("project.javadoc-field-coverage", Aggregation.RATIO,   m ->  new PercentJavadocedCalculator(m, JavadocTarget.FIELDS, Rows.PER_COUNTED_ELEMENT));
    public static final MetricDefinition PERCENT_METHODS_JAVADOCED = define("project.javadoc-method-coverage", Aggregation.RATIO, m ->  new PercentJavadocedCalculator(m, JavadocTarget.METHODS, Rows.PER_COUNTED_ELEMENT));
    public static final MetricDefinition POLYMORPHISM_FACTOR = define("project.pf", Aggregation.RATIO,                            PolymorphismFactorProjectCalculator::new);
    /**
     * SOURCE_LINES is a separate FileMeasure from LINES; the all-files, production and test
     * variants reuse exactly the predicates of the LINES metrics above.
     */
    public static final MetricDefinition SOURCE_LINES_OF_CODE = define("project.ncloc", Aggregation.SUM,                          m ->  new FileMeasureCalculator(m, FileMeasure.SOURCE_LINES, file -> true));
    public static final MetricDefinition SOURCE_LINES_OF_CODE_PRODUCT = define("project.ncloc-product", Aggregation.SUM,          m ->  new FileMeasureCalculator(m, FileMeasure.SOURCE_LINES, TestSources::isProductionCode));
    public static final MetricDefinition SOURCE_LINES_OF_CODE_TEST = define("project.ncloc-test", Aggregation.SUM,                m ->  new FileMeasureCalculator(m, FileMeasure.SOURCE_LINES, TestSources::isTestCode));
    public static final MetricDefinition TEST_RATIO = define("project.test-ratio", Aggregation.RATIO,                             TestRatioCalculator::new);
    public static final MetricDefinition TODO_COMMENT_COUNT = define("project.todo-comments", Aggregation.SUM,                   m ->  new FileMeasureCalculator(m, FileMeasure.TODO_ITEMS, file -> true));
    public static final MetricDefinition TOTAL_COGNITIVE_COMPLEXITY = define("project.cognitive-total", Aggregation.SUM,         TotalCognitiveComplexityCalculator::new);
    public static final MetricDefinition TOTAL_CYCLOMATIC_COMPLEXITY = define("project.cc-total", Aggregation.SUM,                TotalCyclomaticComplexityCalculator::new);
    /**
     * Last definition; any new constant must be declared above GENERAL and JAVA, because a list
     * built before its members are assigned would receive null, and List.of rejects null elements
     * with a NullPointerException during class initialisation.
     */
    public static final MetricDefinition TRUE_COMMENT_RATIO = define("project.true-comment-ratio", Aggregation.RATIO,             TrueCommentRatioCalculator::new);
    /**
     * Metrics that are not specific to Java.
     */
    public static final List<MetricDefinition> GENERAL = List.of(
        COMMENT_LINES_OF_CODE,
        COMMENT_RATIO,
        LINES_OF_CODE,
        LINES_OF_HTML,
        LINES_OF_PRODUCT_CODE,
        LINES_OF_TEST_CODE,
        LINES_OF_XML,
        NUM_FILES,
        NUM_HTML_FILES,
        NUM_MODULES_IN_PROJECT,
        NUM_XML_FILES,
        SOURCE_LINES_OF_CODE_PRODUCT,
        SOURCE_LINES_OF_CODE,
        SOURCE_LINES_OF_CODE_TEST,
        TEST_RATIO,
        TODO_COMMENT_COUNT,
        TRUE_COMMENT_RATIO
    );

    /**
     * Metrics that are specific to Java.
     */
    public static final List<MetricDefinition> JAVA = List.of(
        ATTRIBUTE_HIDING_FACTOR,
        ATTRIBUTE_INHERITANCE_FACTOR,
        AVERAGE_COGNITIVE_COMPLEXITY,
        AVERAGE_CYCLOMATIC_COMPLEXITY,
        COUPLING_FACTOR,
        JAVADOC_LINES_OF_CODE,
        LINES_OF_JAVA,
        MAXIMUM_COGNITIVE_COMPLEXITY,
        METHOD_HIDING_FACTOR,
        METHOD_INHERITANCE_FACTOR,
        NUM_ABSTRACT_CLASSES,
        NUM_ANNOTATION_CLASSES,
        NUM_CLASSES,
        NUM_CONCRETE_CLASSES,
        NUM_ENUM_CLASSES,
        NUM_INTERFACES,
        NUM_JAVA_FILES,
        NUM_LEAF_CLASSES,
        NUM_METHODS,
        NUM_PACKAGES,
        NUM_PRODUCT_CLASSES,
        NUM_ROOT_CLASSES,
        NUM_TEST_ASSERTS,
        NUM_TEST_CASES,
        NUM_TEST_CLASSES,
        NUM_TEST_METHODS,
        NUM_TOP_LEVEL_CLASSES,
        NUM_TOP_LEVEL_INTERFACES,
        PERCENT_CLASSES_JAVADOCED,
        PERCENT_FIELDS_JAVADOCED,
        PERCENT_METHODS_JAVADOCED,
        POLYMORPHISM_FACTOR,
        TOTAL_COGNITIVE_COMPLEXITY,
        TOTAL_CYCLOMATIC_COMPLEXITY
    );
    
    /**
     * The class only holds constants and the define helper, so the private constructor keeps
     * callers from creating instances; together with final it also rules out subclasses.
     */
    private ProjectMetrics() {
        // do not instantiate
    }
    
    /**
     * Every constant goes through this helper, which forwards its arguments unchanged and supplies
     * MetricLevel.PROJECT, so no definition here can be declared at another level; the factory is
     * only passed along, not invoked, and the bounded wildcards let it accept any function taking
     * a Metric or a supertype and returning any MetricComputation subtype.
     */
    private static MetricDefinition define(final String id, final Aggregation aggregation, final Function<? super Metric, ? extends MetricComputation> factory) {
        return MetricDefinition.define(id, MetricLevel.PROJECT, aggregation, factory);
    }
}
