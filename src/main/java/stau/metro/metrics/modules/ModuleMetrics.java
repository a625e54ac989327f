/*
 * Declares every module-level metric as a constant and groups them into the GENERAL and JAVA
 * lists. Each constant pairs an identifier and an aggregation with a factory that builds the
 * calculator, and each appears in exactly one list, in alphabetical order of constant name.
 * Several definitions share one calculator class and differ only in its arguments: a file measure
 * with a file filter, a class kind, a Javadoc target, or a descriptor measure with the flag that
 * adds the package count. Static fields initialize in textual order, so the lists must stay below
 * every constant they name, or they would hold null entries.
 */
package stau.metro.metrics.modules;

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
import stau.metro.metrics.psi.FileTypes;
import stau.metro.metrics.psi.TestSources;

/**
 * The module-level metric definitions, grouped into general file measures and Java measures.
 */
public final class ModuleMetrics {

  /**
   * Every constant goes through here, so all of them get MetricLevel.MODULE and only the
   * identifier, aggregation and factory vary. Each factory builds a new calculator per call, so
   * stateful calculators, such as the descriptor calculator with its module map, never share state
   * between calls. Lookups inside a lambda, such as FileTypes.byName("HTML"), run each time a
   * calculator is built, not when this class initializes.
   */
  private static MetricDefinition define(
      String id, Aggregation aggregation,
      Function<? super Metric, ? extends MetricComputation> factory) {
    // For example, EXPORTED_PACKAGES and EXPORTED_PACKAGES_RATIO pass the same descriptor measure
    // and differ only in aggregation and in the true flag, which makes the calculator record each
    // module's production package count with the exported count. OPEN_MODULE is declared with SUM
    // over a value that is 0 or 1 per module, and MAXIMUM_COGNITIVE_COMPLEXITY alone uses
    // Aggregation.NONE.
    return MetricDefinition.define(id, MetricLevel.MODULE, aggregation, factory);
  }

  // --- File-type tallies ---

  /** The comment lines of each module. */
  public static final MetricDefinition COMMENT_LINES_OF_CODE =
      define("module.cloc", Aggregation.SUM, CommentLinesCalculator::new);

  /** The comment ratio of each module. */
  public static final MetricDefinition COMMENT_RATIO =
      define("module.comment-ratio", Aggregation.RATIO, CommentRatioCalculator::new);

  /** The lines of all of each module's files. */
  public static final MetricDefinition LINES_OF_CODE =
      define("module.loc", Aggregation.SUM,
          m -> new FileMeasureCalculator(m, FileMeasure.LINES, f -> true));

  /** The lines of each module's HTML files. */
  public static final MetricDefinition LINES_OF_HTML =
      define("module.html-lines", Aggregation.SUM,
          m -> new FileMeasureCalculator(m, FileMeasure.LINES, FileMeasureCalculator.ofType(FileTypes.byName("HTML"))));

  /** The lines of each module's production code only. */
  public static final MetricDefinition LINES_OF_PRODUCT_CODE =
      define("module.loc-product", Aggregation.SUM,
          m -> new FileMeasureCalculator(m, FileMeasure.LINES, TestSources::isProductionCode));

  /** The lines of each module's test code only. */
  public static final MetricDefinition LINES_OF_TEST_CODE =
      define("module.loc-test", Aggregation.SUM,
          m -> new FileMeasureCalculator(m, FileMeasure.LINES, TestSources::isTestCode));

  /** The lines of each module's XML files. */
  public static final MetricDefinition LINES_OF_XML =
      define("module.xml-lines", Aggregation.SUM,
          m -> new FileMeasureCalculator(m, FileMeasure.LINES, FileMeasureCalculator.ofType(FileTypes.byName("XML"))));

  /** All the files in each module. */
  public static final MetricDefinition NUM_FILES =
      define("module.files", Aggregation.SUM,
          m -> new FileMeasureCalculator(m, FileMeasure.FILES, f -> true));

  /** The HTML files in each module. */
  public static final MetricDefinition NUM_HTML_FILES =
      define("module.html-files", Aggregation.SUM,
          m -> new FileMeasureCalculator(m, FileMeasure.FILES, FileMeasureCalculator.ofType(FileTypes.byName("HTML"))));

  /** The XML files in each module. */
  public static final MetricDefinition NUM_XML_FILES =
      define("module.xml-files", Aggregation.SUM,
          m -> new FileMeasureCalculator(m, FileMeasure.FILES, FileMeasureCalculator.ofType(FileTypes.byName("XML"))));

  /** The source lines of all of each module's files. */
  public static final MetricDefinition SOURCE_LINES_OF_CODE =
      define("module.ncloc", Aggregation.SUM,
          m -> new FileMeasureCalculator(m, FileMeasure.SOURCE_LINES, f -> true));

  /** The source lines of each module's production code only. */
  public static final MetricDefinition SOURCE_LINES_OF_CODE_PRODUCT =
      define("module.ncloc-product", Aggregation.SUM,
          m -> new FileMeasureCalculator(m, FileMeasure.SOURCE_LINES, TestSources::isProductionCode));

  /** The source lines of each module's test code only. */
  public static final MetricDefinition SOURCE_LINES_OF_CODE_TEST =
      define("module.ncloc-test", Aggregation.SUM,
          m -> new FileMeasureCalculator(m, FileMeasure.SOURCE_LINES, TestSources::isTestCode));

  /** The test ratio of each module. */
  public static final MetricDefinition TEST_RATIO =
      define("module.test-ratio", Aggregation.RATIO, TestRatioCalculator::new);

  /** The TODO comments in each module. */
  public static final MetricDefinition TODO_COMMENT_COUNT =
      define("module.todo-comments", Aggregation.SUM,
          m -> new FileMeasureCalculator(m, FileMeasure.TODO_ITEMS, f -> true));

  /** The true comment ratio of each module. */
  public static final MetricDefinition TRUE_COMMENT_RATIO =
      define("module.true-comment-ratio", Aggregation.RATIO, TrueCommentRatioCalculator::new);

  // --- Complexity and encapsulation ---

  /** The average cognitive complexity of each module's methods. */
  public static final MetricDefinition AVERAGE_COGNITIVE_COMPLEXITY =
      define("module.cognitive-avg", Aggregation.AVERAGE, AverageCognitiveComplexityCalculator::new);

  /** The average cyclomatic complexity of each module's methods. */
  public static final MetricDefinition AVERAGE_CYCLOMATIC_COMPLEXITY =
      define("module.cc-avg", Aggregation.AVERAGE, AverageCyclomaticComplexityCalculator::new);

  /** The share of each module's classes referenced beyond that module. */
  public static final MetricDefinition ENCAPSULATION_RATIO =
      define("module.encapsulation-ratio", Aggregation.RATIO,
          m -> new EncapsulationRatioCalculator(m, ClassReferenceCache::isUsedOutsideItsModule));

  // --- Java structure ---

  /** The Javadoc lines of each module. */
  public static final MetricDefinition JAVADOC_LINES_OF_CODE =
      define("module.jloc", Aggregation.SUM, JavadocLinesCalculator::new);

  /** The lines of each module's Java files. */
  public static final MetricDefinition LINES_OF_JAVA =
      define("module.java-lines", Aggregation.SUM,
          m -> new FileMeasureCalculator(m, FileMeasure.LINES, FileMeasureCalculator.ofType(JavaFileType.INSTANCE)));

  /** The abstract classes in each module. */
  public static final MetricDefinition NUM_ABSTRACT_CLASSES =
      define("module.abstract-classes", Aggregation.SUM,
          m -> new ClassCountCalculator(m, ClassKinds.ABSTRACT));

  /** The annotation types in each module. */
  public static final MetricDefinition NUM_ANNOTATION_CLASSES =
      define("module.annotation-interfaces", Aggregation.SUM,
          m -> new ClassCountCalculator(m, ClassKinds.ANNOTATION));

  /** All the classes in each module. */
  public static final MetricDefinition NUM_CLASSES =
      define("module.classes", Aggregation.SUM, m -> new ClassCountCalculator(m, ClassKinds.ALL));

  /** The concrete classes in each module. */
  public static final MetricDefinition NUM_CONCRETE_CLASSES =
      define("module.concrete-classes", Aggregation.SUM,
          m -> new ClassCountCalculator(m, ClassKinds.CONCRETE));

  /** The enumerations in each module. */
  public static final MetricDefinition NUM_ENUM_CLASSES =
      define("module.enum-classes", Aggregation.SUM,
          m -> new ClassCountCalculator(m, ClassKinds.ENUM));

  /** The interfaces in each module. */
  public static final MetricDefinition NUM_INTERFACES =
      define("module.interfaces", Aggregation.SUM,
          m -> new ClassCountCalculator(m, ClassKinds.INTERFACE));

  /** The Java files in each module. */
  public static final MetricDefinition NUM_JAVA_FILES =
      define("module.java-files", Aggregation.SUM,
          m -> new FileMeasureCalculator(m, FileMeasure.FILES, FileMeasureCalculator.ofType(JavaFileType.INSTANCE)));

  /** The leaf classes in each module. */
  public static final MetricDefinition NUM_LEAF_CLASSES =
      define("module.leaf-classes", Aggregation.SUM,
          m -> new ClassCountCalculator(m, ClassKinds.LEAF));

  /** The methods in each module. */
  public static final MetricDefinition NUM_METHODS =
      define("module.methods", Aggregation.SUM, m -> new MethodCountCalculator(m, mm -> true));

  /** The production classes in each module. */
  public static final MetricDefinition NUM_PRODUCT_CLASSES =
      define("module.product-classes", Aggregation.SUM,
          m -> new ClassCountCalculator(m, ClassKinds.PRODUCT));

  /** The root classes in each module. */
  public static final MetricDefinition NUM_ROOT_CLASSES =
      define("module.root-classes", Aggregation.SUM,
          m -> new ClassCountCalculator(m, ClassKinds.ROOT));

  /** The assertion calls in each module's tests. */
  public static final MetricDefinition NUM_TEST_ASSERTS =
      define("module.test-assertions", Aggregation.SUM, TestAssertCountCalculator::new);

  /** The test cases in each module. */
  public static final MetricDefinition NUM_TEST_CASES =
      define("module.test-cases", Aggregation.SUM,
          m -> new ClassCountCalculator(m, ClassKinds.TEST_CASE));

  /** The test classes in each module. */
  public static final MetricDefinition NUM_TEST_CLASSES =
      define("module.test-classes", Aggregation.SUM, m -> new ClassCountCalculator(m, ClassKinds.TEST));

  /** The test methods in each module. */
  public static final MetricDefinition NUM_TEST_METHODS =
      define("module.test-methods", Aggregation.SUM, NumTestMethodsModuleCalculator::new);

  /** The top-level classes in each module. */
  public static final MetricDefinition NUM_TOP_LEVEL_CLASSES =
      define("module.top-level-classes", Aggregation.SUM,
          m -> new ClassCountCalculator(m, ClassKinds.TOP_LEVEL_CLASS));

  /** The top-level interfaces in each module. */
  public static final MetricDefinition NUM_TOP_LEVEL_INTERFACES =
      define("module.top-level-interfaces", Aggregation.SUM,
          m -> new ClassCountCalculator(m, ClassKinds.TOP_LEVEL_INTERFACE));

  // --- Javadoc coverage ---

  /** The share of each module's classes and interfaces that carry a Javadoc comment. */
  public static final MetricDefinition PERCENT_CLASSES_JAVADOCED =
      define("module.javadoc-class-coverage", Aggregation.RATIO,
          m -> new PercentJavadocedCalculator(m, JavadocTarget.CLASSES, Rows.PER_JAVA_FILE));

  /** The share of each module's fields that carry a Javadoc comment. */
  public static final MetricDefinition PERCENT_FIELDS_JAVADOCED =
      define("module.javadoc-field-coverage", Aggregation.RATIO,
          m -> new PercentJavadocedCalculator(m, JavadocTarget.FIELDS, Rows.PER_JAVA_FILE));

  /** The share of each module's methods that carry a Javadoc comment. */
  public static final MetricDefinition PERCENT_METHODS_JAVADOCED =
      define("module.javadoc-method-coverage", Aggregation.RATIO,
          m -> new PercentJavadocedCalculator(m, JavadocTarget.METHODS, Rows.PER_JAVA_FILE));

  // --- Cognitive and cyclomatic complexity ---

  /** The cognitive complexity of each module's most complex method. */
  public static final MetricDefinition MAXIMUM_COGNITIVE_COMPLEXITY =
      define("module.cognitive-max", Aggregation.NONE, MaximumCognitiveComplexityCalculator::new);

  /** The summed cognitive complexity of each module's methods. */
  public static final MetricDefinition TOTAL_COGNITIVE_COMPLEXITY =
      define("module.cognitive-total", Aggregation.SUM, TotalCognitiveComplexityCalculator::new);

  /** The summed cyclomatic complexity of each module's methods. */
  public static final MetricDefinition TOTAL_CYCLOMATIC_COMPLEXITY =
      define("module.cc-total", Aggregation.SUM, TotalCyclomaticComplexityCalculator::new);

  // --- The module descriptor ---

  /** The packages each module exports. */
  public static final MetricDefinition EXPORTED_PACKAGES =
      define("module.exported-packages", Aggregation.SUM,
          m -> new ModuleDescriptorCalculator(m, ModuleDescriptorCalculator.EXPORTED_PACKAGES, false));

  /** The share of each module's packages it exports. */
  public static final MetricDefinition EXPORTED_PACKAGES_RATIO =
      define("module.exported-packages-ratio", Aggregation.RATIO,
          m -> new ModuleDescriptorCalculator(m, ModuleDescriptorCalculator.EXPORTED_PACKAGES, true));

  /** Whether each module is declared open. */
  public static final MetricDefinition OPEN_MODULE =
      define("module.open", Aggregation.SUM,
          m -> new ModuleDescriptorCalculator(m, ModuleDescriptorCalculator.OPEN_MODULE, false));

  /** The packages each module opens. */
  public static final MetricDefinition OPENED_PACKAGES =
      define("module.opened-packages", Aggregation.SUM,
          m -> new ModuleDescriptorCalculator(m, ModuleDescriptorCalculator.OPENED_PACKAGES, false));

  /** The requires directives in each module's descriptor. */
  public static final MetricDefinition REQUIRES =
      define("module.requires", Aggregation.SUM,
          m -> new ModuleDescriptorCalculator(m, ModuleDescriptorCalculator.REQUIRES, false));

  /** The transitive requires directives in each module's descriptor. */
  public static final MetricDefinition REQUIRES_TRANSITIVE =
      define("module.requires-transitive", Aggregation.SUM,
          m -> new ModuleDescriptorCalculator(m, ModuleDescriptorCalculator.REQUIRES_TRANSITIVE, false));

  /** The provides directives in each module's descriptor. */
  public static final MetricDefinition SERVICES_PROVIDED =
      define("module.services-provided", Aggregation.SUM,
          m -> new ModuleDescriptorCalculator(m, ModuleDescriptorCalculator.PROVIDES, false));

  /** The uses directives in each module's descriptor. */
  public static final MetricDefinition SERVICES_USED =
      define("module.services-used", Aggregation.SUM,
          m -> new ModuleDescriptorCalculator(m, ModuleDescriptorCalculator.USES, false));

  /** The general file metrics. */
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
      NUM_XML_FILES,
      SOURCE_LINES_OF_CODE,
      SOURCE_LINES_OF_CODE_PRODUCT,
      SOURCE_LINES_OF_CODE_TEST,
      TEST_RATIO,
      TODO_COMMENT_COUNT,
      TRUE_COMMENT_RATIO
  );

  /** The Java metrics. */
  public static final List<MetricDefinition> JAVA = List.of(
      AVERAGE_COGNITIVE_COMPLEXITY,
      AVERAGE_CYCLOMATIC_COMPLEXITY,
      ENCAPSULATION_RATIO,
      EXPORTED_PACKAGES,
      EXPORTED_PACKAGES_RATIO,
      JAVADOC_LINES_OF_CODE,
      LINES_OF_JAVA,
      MAXIMUM_COGNITIVE_COMPLEXITY,
      NUM_ABSTRACT_CLASSES,
      NUM_ANNOTATION_CLASSES,
      NUM_CLASSES,
      NUM_CONCRETE_CLASSES,
      NUM_ENUM_CLASSES,
      NUM_INTERFACES,
      NUM_JAVA_FILES,
      NUM_LEAF_CLASSES,
      NUM_METHODS,
      NUM_PRODUCT_CLASSES,
      NUM_ROOT_CLASSES,
      NUM_TEST_ASSERTS,
      NUM_TEST_CASES,
      NUM_TEST_CLASSES,
      NUM_TEST_METHODS,
      NUM_TOP_LEVEL_CLASSES,
      NUM_TOP_LEVEL_INTERFACES,
      OPEN_MODULE,
      OPENED_PACKAGES,
      PERCENT_CLASSES_JAVADOCED,
      PERCENT_FIELDS_JAVADOCED,
      PERCENT_METHODS_JAVADOCED,
      REQUIRES,
      REQUIRES_TRANSITIVE,
      SERVICES_PROVIDED,
      SERVICES_USED,
      TOTAL_COGNITIVE_COMPLEXITY,
      TOTAL_CYCLOMATIC_COMPLEXITY
  );

  /**
   * Private with no body, so the class serves only to hold the constants and the static define
   * helper.
   */
  private ModuleMetrics() {
  }
}
