/*
 * Declares the interface-level metrics and lists them in ALL. Most of them reuse class-level
 * calculators, narrowed by ClassTraits::isMeasuredInterface so that only interfaces accepted by
 * that predicate are measured; the rest use interface-specific calculators. Every dependency
 * metric shares one TypeDependencyCalculator set to the interface kind, which reads a
 * DependencyMap that the definition declares as a required input. The factories ignore the Metric
 * they receive.
 */
package stau.metro.metrics.interfaces;

import com.intellij.psi.PsiClass;

import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntBiFunction;

import stau.metro.core.Aggregation;
import stau.metro.core.Metric;
import stau.metro.core.MetricComputation;
import stau.metro.core.MetricDefinition;
import stau.metro.core.MetricLevel;
import stau.metro.metrics.classes.CommentLinesOfCodeTypeCalculator;
import stau.metro.metrics.classes.CommentRatioTypeCalculator;
import stau.metro.metrics.classes.JavadocLinesOfCodeTypeCalculator;
import stau.metro.metrics.classes.LinesOfCodeTypeCalculator;
import stau.metro.metrics.classes.NumTypeParametersTypeCalculator;
import stau.metro.metrics.classes.PercentMethodsJavadocedTypeCalculator;
import stau.metro.metrics.classes.SourceLinesOfCodeTypeCalculator;
import stau.metro.metrics.classes.TodoCommentCountTypeCalculator;
import stau.metro.metrics.classes.TrueCommentRatioTypeCalculator;
import stau.metro.metrics.dependency.DependencyMap;
import stau.metro.metrics.dependency.TypeDependencyCalculator;
import stau.metro.metrics.psi.ClassTraits;

/** Standard metrics measured for interfaces. */
public final class InterfaceMetrics {

  /**
   * Fixes the level to INTERFACE, so each constant supplies only its id, its aggregation and its
   * calculator factory.
   */
  private static MetricDefinition define(String id, Aggregation aggregation,
      Function<? super Metric, ? extends MetricComputation> factory) {
    return MetricDefinition.define(id, MetricLevel.INTERFACE, aggregation, factory);
  }

  /**
   * Builds a dependency metric with NONE aggregation, since level orders and dependency counts are
   * not summed. The query receives the DependencyMap and the interface and returns an int. The
   * requiring call names the map as an input the run must supply.
   */
  private static MetricDefinition dependencyMetric(String id,
      ToIntBiFunction<DependencyMap, PsiClass> query) {
    return InterfaceMetrics.define(id, Aggregation.NONE,
            m -> new TypeDependencyCalculator(TypeDependencyCalculator.TypeKind.INTERFACE, query))
        .requiring(DependencyMap.INPUT);
  }

  private InterfaceMetrics() {
  }

  /**
   * DependencyMap::calculateAdjustedLevelOrder fits the query shape as a map method that takes the
   * interface and returns an int.
   */
  public static final MetricDefinition ADJUSTED_LEVEL_ORDER = dependencyMetric(
      "interface.adjusted-level-order", DependencyMap::calculateAdjustedLevelOrder);

  /**
   * Reuses the class-level comment calculator; passing isMeasuredInterface limits it to
   * interfaces. The same predicate narrows every shared class calculator below.
   */
  public static final MetricDefinition COMMENT_LINES_OF_CODE = define(
      "interface.cloc", Aggregation.SUM,
      m -> new CommentLinesOfCodeTypeCalculator(ClassTraits::isMeasuredInterface));

  public static final MetricDefinition COMMENT_RATIO = define(
      "interface.comment-ratio", Aggregation.RATIO,
      m -> new CommentRatioTypeCalculator(ClassTraits::isMeasuredInterface));

  public static final MetricDefinition COUPLING_BETWEEN_OBJECTS = dependencyMetric(
      "interface.cbo", TypeDependencyCalculator::coupling);

  /**
   * The three interface-size metrics use SUM. ISA counts declared fields, ISO counts member
   * methods, and ISOA adds the two, so 2 fields and 3 methods give 5.
   */
  public static final MetricDefinition INTERFACE_SIZE_ATTRIBUTES = define(
      "interface.isa", Aggregation.SUM, m -> new InterfaceSizeAttributesCalculator());

  public static final MetricDefinition INTERFACE_SIZE_OPERATIONS_ATTRIBUTES = define(
      "interface.isoa", Aggregation.SUM, m -> new InterfaceSizeOperationsAttributesCalculator());

  public static final MetricDefinition INTERFACE_SIZE_OPERATIONS = define(
      "interface.iso", Aggregation.SUM, m -> new InterfaceSizeOperationsCalculator());

  public static final MetricDefinition JAVADOC_LINES_OF_CODE = define(
      "interface.jloc", Aggregation.SUM,
      m -> new JavadocLinesOfCodeTypeCalculator(ClassTraits::isMeasuredInterface));

  public static final MetricDefinition LEVEL_ORDER = dependencyMetric(
      "interface.level-order", DependencyMap::calculateLevelOrder);

  public static final MetricDefinition LINES_OF_CODE = define(
      "interface.loc", Aggregation.SUM,
      m -> new LinesOfCodeTypeCalculator(ClassTraits::isMeasuredInterface));

  public static final MetricDefinition NUM_COMMANDS = define(
      "interface.commands", Aggregation.SUM, m -> new NumCommandsInterfaceCalculator());

  /**
   * Subtracts one from the size of the strongly connected component the map returns for the
   * interface. A component of three interfaces gives 2, and a component of size one gives 0.
   */
  public static final MetricDefinition NUM_CYCLIC_DEPENDENCIES = dependencyMetric(
      "interface.cyclic-dependencies", (m, aType) ->
          m.calculateStronglyConnectedComponents(aType).size() - 1);

  /**
   * Direct counts take the size of the returned collection, whereas the transitive metrics below
   * get their int straight from a map method.
   */
  public static final MetricDefinition NUM_DEPENDENCIES = dependencyMetric(
      "interface.dependencies", (m, aType) -> m.calculateDependencies(aType).size());

  public static final MetricDefinition NUM_DEPENDENTS = dependencyMetric(
      "interface.dependents", (m, aType) -> m.calculateDependents(aType).size());

  /**
   * Implementations, subinterfaces and type parameters use NONE aggregation, so these counts are
   * declared as not aggregated.
   */
  public static final MetricDefinition NUM_IMPLEMENTATIONS = define(
      "interface.implementations", Aggregation.NONE, m -> new NumImplementationsCalculator());

  public static final MetricDefinition NUM_PACKAGE_DEPENDENCIES = dependencyMetric(
      "interface.package-dependencies", (m, aType) -> m.calculatePackageDependencies(aType).size());

  public static final MetricDefinition NUM_PACKAGE_DEPENDENTS = dependencyMetric(
      "interface.dependent-packages", (m, aType) -> m.calculatePackageDependents(aType).size());

  public static final MetricDefinition NUM_QUERIES = define(
      "interface.queries", Aggregation.SUM, m -> new NumQueriesInterfaceCalculator());

  public static final MetricDefinition NUM_SUBINTERFACES = define(
      "interface.subinterfaces", Aggregation.NONE, m -> new NumSubinterfacesCalculator());

  public static final MetricDefinition NUM_TRANSITIVE_DEPENDENCIES = dependencyMetric(
      "interface.transitive-dependencies", DependencyMap::calculateTransitiveDependencies);

  public static final MetricDefinition NUM_TRANSITIVE_DEPENDENTS = dependencyMetric(
      "interface.transitive-dependents", DependencyMap::calculateTransitiveDependents);

  public static final MetricDefinition NUM_TYPE_PARAMETERS = define(
      "interface.type-parameters", Aggregation.NONE,
      m -> new NumTypeParametersTypeCalculator(ClassTraits::isMeasuredInterface));

  /**
   * Field Javadoc coverage uses an interface-specific calculator, while method coverage reuses the
   * class-level one. Both aggregate as RATIO.
   */
  public static final MetricDefinition PERCENT_FIELDS_JAVADOCED = define(
      "interface.javadoc-field-coverage", Aggregation.RATIO,
      m -> new PercentFieldsJavadocedInterfaceCalculator());

  public static final MetricDefinition PERCENT_METHODS_JAVADOCED = define(
      "interface.javadoc-method-coverage", Aggregation.RATIO,
      m -> new PercentMethodsJavadocedTypeCalculator(ClassTraits::isMeasuredInterface));

  public static final MetricDefinition SOURCE_LINES_OF_CODE = define(
      "interface.ncloc", Aggregation.SUM,
      m -> new SourceLinesOfCodeTypeCalculator(ClassTraits::isMeasuredInterface));

  public static final MetricDefinition TODO_COMMENT_COUNT = define(
      "interface.todo-comments", Aggregation.SUM,
      m -> new TodoCommentCountTypeCalculator(ClassTraits::isMeasuredInterface));

  public static final MetricDefinition TRUE_COMMENT_RATIO = define(
      "interface.true-comment-ratio", Aggregation.RATIO,
      m -> new TrueCommentRatioTypeCalculator(ClassTraits::isMeasuredInterface));

  /**
   * Follows the constants because static fields initialize in declaration order and List.of throws
   * on a null element. It holds every definition declared above.
   */
  public static final List<MetricDefinition> ALL = List.of(
      ADJUSTED_LEVEL_ORDER,
      COMMENT_LINES_OF_CODE,
      COMMENT_RATIO,
      COUPLING_BETWEEN_OBJECTS,
      INTERFACE_SIZE_ATTRIBUTES,
      INTERFACE_SIZE_OPERATIONS_ATTRIBUTES,
      INTERFACE_SIZE_OPERATIONS,
      JAVADOC_LINES_OF_CODE,
      LEVEL_ORDER,
      LINES_OF_CODE,
      NUM_COMMANDS,
      NUM_CYCLIC_DEPENDENCIES,
      NUM_DEPENDENCIES,
      NUM_DEPENDENTS,
      NUM_IMPLEMENTATIONS,
      NUM_PACKAGE_DEPENDENCIES,
      NUM_PACKAGE_DEPENDENTS,
      NUM_QUERIES,
      NUM_SUBINTERFACES,
      NUM_TRANSITIVE_DEPENDENCIES,
      NUM_TRANSITIVE_DEPENDENTS,
      NUM_TYPE_PARAMETERS,
      PERCENT_FIELDS_JAVADOCED,
      PERCENT_METHODS_JAVADOCED,
      SOURCE_LINES_OF_CODE,
      TODO_COMMENT_COUNT,
      TRUE_COMMENT_RATIO
  );
}
