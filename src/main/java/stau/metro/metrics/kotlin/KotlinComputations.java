/*
 * Maps each metric id to a Kotlin computation that walks the method and class rows of one file and
 * reports a value or ratio for each row under that row's key. The rows come from FileRows, and the
 * Halstead and complexity counts come from FileHalstead and FileComplexity. All three are run
 * inputs taken from the RunContext. Each one resets its cached state when a new file is entered,
 * so every measure over the same file reads the same rows and counts. A metric with no Kotlin
 * entry falls back to its Java ClassMeasure or MethodMeasure, run against the graph node that a
 * row maps to. measure(Metric) can chain a row measure with a file-class measure so that both
 * report through one output.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntBiFunction;
import java.util.function.ToIntFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.KtNodeTypes;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.psi.KtBinaryExpression;
import org.jetbrains.kotlin.psi.KtBreakExpression;
import org.jetbrains.kotlin.psi.KtCallExpression;
import org.jetbrains.kotlin.psi.KtCallableReferenceExpression;
import org.jetbrains.kotlin.psi.KtCatchClause;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtContinueExpression;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtEnumEntry;
import org.jetbrains.kotlin.psi.KtFile;
import org.jetbrains.kotlin.psi.KtIfExpression;
import org.jetbrains.kotlin.psi.KtLambdaExpression;
import org.jetbrains.kotlin.psi.KtLoopExpression;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtObjectLiteralExpression;
import org.jetbrains.kotlin.psi.KtReturnExpression;
import org.jetbrains.kotlin.psi.KtThrowExpression;
import org.jetbrains.kotlin.psi.KtWhenEntry;

import stau.metro.core.ClassMeasure;
import stau.metro.core.KeyedMeasurement;
import stau.metro.core.LanguageMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.core.RunContext;
import stau.metro.core.RunInput;
import stau.metro.metrics.classes.AttributeUses;
import stau.metro.metrics.classes.ClassMetrics;
import stau.metro.metrics.complexity.MaintainabilityIndex;
import stau.metro.metrics.dependency.DependencyMap;
import stau.metro.metrics.dependency.InheritorMap;
import stau.metro.metrics.dependency.MethodCallMap;
import stau.metro.metrics.interfaces.InterfaceMetrics;
import stau.metro.metrics.methods.MethodMetrics;
import stau.metro.metrics.psi.CurrentFileCache;
import stau.metro.metrics.psi.FileInProgress;
import stau.metro.metrics.psi.LineCounts;

/**
 * The Kotlin computations of the language-independent metrics, keyed by metric id.
 *
 * Metrics computed here directly measure the Kotlin rows of a file. Class and method
 * metrics that only exist as Java computations run against the {@link PsiClass} or
 * {@link PsiMethod} graph node a row maps to, and the value is reported under the row.
 */
final class KotlinComputations {
  private KotlinComputations() {}

  /**
   * Each entry is a Supplier, so measure(String) builds a new LanguageMeasure every time it is
   * asked. Map.ofEntries rejects duplicate keys when the class initialises, so each metric id may
   * appear only once here. An id that is missing from this map falls back to KotlinIdioms.
   */
  private static final Map<String, Supplier<LanguageMeasure>> MEASURES = Map.ofEntries(
      Map.entry(MethodMetrics.LINES_OF_CODE.getId(),
          () -> methodMeasure(m -> KotlinCode.of(m).lines())),
      Map.entry(ClassMetrics.LINES_OF_CODE.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredClass,
              KotlinComputations::linesWithoutInnerClasses)),
      Map.entry(InterfaceMetrics.LINES_OF_CODE.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredInterface,
              KotlinComputations::linesWithoutInnerClasses)),
      Map.entry(MethodMetrics.SOURCE_LINES_OF_CODE.getId(),
          () -> methodMeasure(m -> {
            // The source lines are all lines minus the comment-only lines. For example, a method
            // of 10 lines with 3 comment-only lines gives 7.
            KotlinCode code = KotlinCode.of(m);
            return code.lines() - code.commentOnlyLines();
          })),
      Map.entry(ClassMetrics.SOURCE_LINES_OF_CODE.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredClass,
              KotlinComputations::sourceLinesWithoutInnerClasses)),
      Map.entry(InterfaceMetrics.SOURCE_LINES_OF_CODE.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredInterface,
              KotlinComputations::sourceLinesWithoutInnerClasses)),
      Map.entry(MethodMetrics.RELATIVE_LINES_OF_CODE.getId(),
          KotlinComputations::relativeLinesMeasure),
      Map.entry(MethodMetrics.COMMENT_LINES_OF_CODE.getId(),
          () -> methodMeasure(m -> KotlinCode.of(m).commentLines())),
      Map.entry(MethodMetrics.COMMENT_RATIO.getId(),
          KotlinComputations::methodCommentRatioMeasure),
      Map.entry(MethodMetrics.TRUE_COMMENT_RATIO.getId(),
          KotlinComputations::methodTrueCommentRatioMeasure),
      Map.entry(MethodMetrics.TODO_COMMENT_COUNT.getId(),
          () -> (file, context, out) -> {
            CurrentFileCache cache = context.get(CurrentFileCache.INPUT);
            for (Map.Entry<KtDeclaration, String> row
                : FileRows.of(file, context).methods().entrySet()) {
              out.value(row.getValue(), row.getKey(),
                  KotlinCode.of(row.getKey()).todoItems(cache));
            }
          }),
      Map.entry(ClassMetrics.COMMENT_LINES_OF_CODE.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredClass, KotlinComments::ownCommentLines)),
      Map.entry(InterfaceMetrics.COMMENT_LINES_OF_CODE.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredInterface,
              KotlinComments::ownCommentLines)),
      Map.entry(ClassMetrics.COMMENT_RATIO.getId(),
          () -> classCommentRatioMeasure(KotlinComputations::isMeasuredClass, false)),
      Map.entry(InterfaceMetrics.COMMENT_RATIO.getId(),
          () -> classCommentRatioMeasure(KotlinComputations::isMeasuredInterface, false)),
      Map.entry(ClassMetrics.TRUE_COMMENT_RATIO.getId(),
          () -> classCommentRatioMeasure(KotlinComputations::isMeasuredClass, true)),
      Map.entry(InterfaceMetrics.TRUE_COMMENT_RATIO.getId(),
          () -> classCommentRatioMeasure(KotlinComputations::isMeasuredInterface, true)),
      Map.entry(ClassMetrics.TODO_COMMENT_COUNT.getId(),
          () -> classTodoMeasure(KotlinComputations::isMeasuredClass)),
      Map.entry(InterfaceMetrics.TODO_COMMENT_COUNT.getId(),
          () -> classTodoMeasure(KotlinComputations::isMeasuredInterface)),
      Map.entry(MethodMetrics.JAVADOC_LINES_OF_CODE.getId(),
          () -> methodMeasure(m -> KotlinCode.of(m).docLines())),
      Map.entry(ClassMetrics.JAVADOC_LINES_OF_CODE.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredClass, KotlinComments::ownDocLines)),
      Map.entry(InterfaceMetrics.JAVADOC_LINES_OF_CODE.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredInterface, KotlinComments::ownDocLines)),
      Map.entry(ClassMetrics.PERCENT_METHODS_JAVADOCED.getId(),
          () -> docCoverageMeasure(KotlinComputations::isMeasuredClass, KotlinComments::documentableMethods)),
      Map.entry(InterfaceMetrics.PERCENT_METHODS_JAVADOCED.getId(),
          () -> docCoverageMeasure(KotlinComputations::isMeasuredInterface, KotlinComments::documentableMethods)),
      Map.entry(ClassMetrics.NUM_TEST_METHODS.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredClass, KotlinComputations::testMethods)),
      Map.entry(ClassMetrics.NUM_TEST_ASSERTS.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredClass, KotlinComputations::testAssertions)),
      Map.entry(ClassMetrics.PERCENT_FIELDS_JAVADOCED.getId(),
          () -> docCoverageMeasure(KotlinComputations::isMeasuredClass, KotlinComments::documentableFields)),
      Map.entry(InterfaceMetrics.PERCENT_FIELDS_JAVADOCED.getId(),
          () -> docCoverageMeasure(KotlinComputations::isMeasuredInterface, KotlinComments::documentableFields)),
      Map.entry(MethodMetrics.CYCLOMATIC_COMPLEXITY.getId(),
          () -> codeMeasure(KotlinCyclomaticComplexity::calculate)),
      Map.entry(MethodMetrics.ESSENTIAL_CYCLOMATIC_COMPLEXITY.getId(),
          () -> codeMeasure(m -> KotlinCyclomaticComplexity
              .calculate(m, decision -> !Reductions.isEssentialReducible(decision)))),
      Map.entry(MethodMetrics.DESIGN_COMPLEXITY.getId(),
          () -> codeMeasure(m -> KotlinCyclomaticComplexity
              .calculate(m, decision -> !Reductions.isDesignReducible(decision)))),
      Map.entry(MethodMetrics.COGNITIVE_COMPLEXITY.getId(),
          () -> codeMeasure(KotlinCognitiveComplexity::calculate)),
      Map.entry(MethodMetrics.NESTING_DEPTH.getId(),
          () -> codeMeasure(KotlinControlFlow::nestingDepth)),
      Map.entry(MethodMetrics.CONDITIONAL_NESTING_DEPTH.getId(),
          () -> codeMeasure(KotlinControlFlow::conditionalNestingDepth)),
      Map.entry(MethodMetrics.LOOP_NESTING_DEPTH.getId(),
          () -> codeMeasure(KotlinControlFlow::loopNestingDepth)),
      Map.entry(MethodMetrics.CONTROL_DENSITY.getId(),
          KotlinComputations::controlDensityMeasure),
      Map.entry(ClassMetrics.WEIGHTED_METHOD_COMPLEXITY.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredClass,
              c -> weightedComplexity(c, KotlinCyclomaticComplexity::calculateBranches))),
      Map.entry(ClassMetrics.AVERAGE_OPERATION_COMPLEXITY.getId(),
          () -> operationComplexityMeasure(true, KotlinCyclomaticComplexity::calculateBranches)),
      Map.entry(ClassMetrics.MAXIMUM_OPERATION_COMPLEXITY.getId(),
          () -> operationComplexityMeasure(false, KotlinCyclomaticComplexity::calculateBranches)),
      Map.entry(ClassMetrics.TOTAL_COGNITIVE_COMPLEXITY.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredClass,
              c -> weightedComplexity(c, KotlinCognitiveComplexity::calculate))),
      Map.entry(ClassMetrics.AVERAGE_COGNITIVE_COMPLEXITY.getId(),
          () -> operationComplexityMeasure(true, KotlinCognitiveComplexity::calculate)),
      Map.entry(ClassMetrics.MAXIMUM_COGNITIVE_COMPLEXITY.getId(),
          () -> operationComplexityMeasure(false, KotlinCognitiveComplexity::calculate)),
      Map.entry(MethodMetrics.NUM_STATEMENTS.getId(), () -> codeMeasure(KotlinCounts::statements)),
      Map.entry(MethodMetrics.NUM_EXECUTABLE_STATEMENTS.getId(), () -> codeMeasure(KotlinCounts::executableStatements)),
      Map.entry(MethodMetrics.NUM_BRANCH_STATEMENTS.getId(), () -> codeMeasure(KotlinCounts::branchStatements)),
      Map.entry(MethodMetrics.NUM_CONTROL_STATEMENTS.getId(), () -> codeMeasure(KotlinCounts::controlStatements)),
      Map.entry(MethodMetrics.NUM_LOOPS.getId(), () -> codeMeasure(KotlinCounts::loops)),
      Map.entry(MethodMetrics.NUM_EXCEPTIONS_CAUGHT.getId(), () -> codeMeasure(KotlinCounts::exceptionsCaught)),
      Map.entry(MethodMetrics.NUM_NULL_CHECKS.getId(), () -> codeMeasure(KotlinCounts::nullChecks)),
      Map.entry(MethodMetrics.NUM_RETURN_POINTS.getId(), () -> codeMeasure(KotlinCounts::returnPoints)),
      Map.entry(MethodMetrics.NUM_TYPE_CAST_EXPRESSIONS.getId(), () -> codeMeasure(KotlinCounts::typeCasts)),
      Map.entry(MethodMetrics.NUM_ASSERTS.getId(), () -> codeMeasure(KotlinCounts::asserts)),
      Map.entry(MethodMetrics.NUM_EXCEPTIONS_THROWN.getId(), () -> methodMeasure(KotlinCounts::exceptionsThrown)),
      Map.entry(MethodMetrics.NUM_METHOD_CALLS.getId(), () -> codeMeasure(KotlinCalls::inMethod)),
      Map.entry(MethodMetrics.NUM_EXPRESSIONS.getId(), () -> codeMeasure(KotlinExpressions::count)),
      Map.entry(MethodMetrics.NUM_PARAMETERS.getId(), () -> methodMeasure(KotlinCounts::parameters)),
      Map.entry(MethodMetrics.NUM_TYPE_PARAMETERS.getId(), () -> methodMeasure(KotlinCounts::typeParameters)),
      Map.entry(MethodMetrics.NUM_TIMES_CALLED.getId(),
          () -> timesCalledMeasure(MethodCallMap::countCalls, MethodCallMap::countCalls)),
      Map.entry(MethodMetrics.NUM_TIMES_CALLED_PRODUCT.getId(),
          () -> timesCalledMeasure(MethodCallMap::countProductCalls, MethodCallMap::countProductCalls)),
      Map.entry(MethodMetrics.NUM_TIMES_CALLED_TEST.getId(),
          () -> timesCalledMeasure(MethodCallMap::countTestCalls, MethodCallMap::countTestCalls)),
      Map.entry(ClassMetrics.MESSAGE_PASSING_COUPLING.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredClass, KotlinCalls::messagesOf)),
      Map.entry(ClassMetrics.RESPONSE_FOR_CLASS.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredClass, KotlinCalls::responseOf)),
      Map.entry(ClassMetrics.NUM_STATEMENTS.getId(), KotlinComputations::classStatementsMeasure),
      Map.entry(ClassMetrics.AVERAGE_OPERATION_SIZE.getId(), () -> operationSizeMeasure(true)),
      Map.entry(ClassMetrics.MAXIMUM_OPERATION_SIZE.getId(), () -> operationSizeMeasure(false)),
      Map.entry(ClassMetrics.AVERAGE_OPERATION_PARAMETERS.getId(),
          KotlinComputations::operationParametersMeasure),
      Map.entry(ClassMetrics.NUM_CONSTRUCTORS.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredClass, KotlinComputations::constructors)),
      Map.entry(ClassMetrics.NUM_INNER_CLASSES.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredClass, c -> KotlinRows.innerClasses(c).size())),
      Map.entry(ClassMetrics.NUM_COMMANDS.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredClass, KotlinCounts::commands)),
      Map.entry(ClassMetrics.NUM_QUERIES.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredClass, KotlinCounts::queries)),
      Map.entry(InterfaceMetrics.NUM_COMMANDS.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredInterface, KotlinCounts::commands)),
      Map.entry(InterfaceMetrics.NUM_QUERIES.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredInterface, KotlinCounts::queries)),
      Map.entry(ClassMetrics.NUM_TYPE_PARAMETERS.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredClass, KotlinCounts::classTypeParameters)),
      Map.entry(InterfaceMetrics.NUM_TYPE_PARAMETERS.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredInterface, KotlinCounts::classTypeParameters)),
      Map.entry(MethodMetrics.HALSTEAD_LENGTH.getId(),
          () -> methodHalsteadMeasure(KotlinHalstead.Counts::length)),
      Map.entry(MethodMetrics.HALSTEAD_VOCABULARY.getId(),
          () -> methodHalsteadMeasure(KotlinHalstead.Counts::vocabulary)),
      Map.entry(MethodMetrics.HALSTEAD_DIFFICULTY.getId(),
          () -> methodHalsteadMeasure(KotlinHalstead.Counts::difficulty)),
      Map.entry(MethodMetrics.HALSTEAD_VOLUME.getId(),
          () -> methodHalsteadMeasure(KotlinHalstead.Counts::volume)),
      Map.entry(MethodMetrics.HALSTEAD_EFFORT.getId(),
          () -> methodHalsteadMeasure(KotlinHalstead.Counts::effort)),
      Map.entry(MethodMetrics.HALSTEAD_BUGS.getId(),
          () -> methodHalsteadMeasure(KotlinHalstead.Counts::bugs)),
      Map.entry(MethodMetrics.QCP_CORRECTNESS.getId(),
          () -> qcpMeasure(c -> c.halstead().difficulty() + c.controls() + c.executable()
              + 2 * c.branches())),
      Map.entry(MethodMetrics.QCP_MAINTAINABILITY.getId(),
          () -> qcpMeasure(c -> 3 * c.halstead().length() + c.executable() + c.controls()
              + c.depth() + 2 * c.branches() + c.jumps())),
      Map.entry(MethodMetrics.QCP_RELIABILITY.getId(),
          () -> qcpMeasure(c -> c.halstead().length() + 2 * c.depth() + 3 * c.branches()
              + c.jumps() + c.controls() + c.executable())),
      Map.entry(ClassMetrics.HALSTEAD_LENGTH.getId(),
          () -> classHalsteadMeasure(KotlinHalstead.Counts::length)),
      Map.entry(ClassMetrics.HALSTEAD_VOCABULARY.getId(),
          () -> classHalsteadMeasure(KotlinHalstead.Counts::vocabulary)),
      Map.entry(ClassMetrics.HALSTEAD_DIFFICULTY.getId(),
          () -> classHalsteadMeasure(KotlinHalstead.Counts::difficulty)),
      Map.entry(ClassMetrics.HALSTEAD_VOLUME.getId(),
          () -> classHalsteadMeasure(KotlinHalstead.Counts::volume)),
      Map.entry(ClassMetrics.HALSTEAD_EFFORT.getId(),
          () -> classHalsteadMeasure(KotlinHalstead.Counts::effort)),
      Map.entry(ClassMetrics.HALSTEAD_BUGS.getId(),
          () -> classHalsteadMeasure(KotlinHalstead.Counts::bugs)),
      Map.entry(ClassMetrics.NUM_ATTRIBUTES_ADDED.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredClass,
              c -> KotlinMembers.attributes(c).size())),
      Map.entry(InterfaceMetrics.INTERFACE_SIZE_ATTRIBUTES.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredInterface,
              c -> KotlinMembers.attributes(c).size())),
      Map.entry(ClassMetrics.CLASS_SIZE_ATTRIBUTES.getId(),
          () -> attributeSumMeasure(KotlinComputations::isMeasuredClass,
              ClassMetrics.NUM_ATTRIBUTES_INHERITED)),
      Map.entry(ClassMetrics.CLASS_SIZE_OPERATIONS_ATTRIBUTES.getId(),
          () -> attributeSumMeasure(KotlinComputations::isMeasuredClass,
              ClassMetrics.NUM_ATTRIBUTES_INHERITED, ClassMetrics.CLASS_SIZE_OPERATIONS)),
      Map.entry(InterfaceMetrics.INTERFACE_SIZE_OPERATIONS_ATTRIBUTES.getId(),
          () -> attributeSumMeasure(KotlinComputations::isMeasuredInterface,
              InterfaceMetrics.INTERFACE_SIZE_OPERATIONS)),
      Map.entry(ClassMetrics.LACK_OF_COHESION_OF_METHODS.getId(),
          () -> classMeasure(owner -> isMeasuredClass(KotlinGraph.ownerOf(owner)),
              owner -> KotlinCohesion.lcom(KotlinGraph.ownerOf(owner)))),
      Map.entry(MethodMetrics.ACCESS_TO_FOREIGN_DATA.getId(),
          () -> codeMeasure(KotlinForeignData::ofMethod)),
      Map.entry(ClassMetrics.ACCESS_TO_FOREIGN_DATA.getId(),
          () -> classMeasure(KotlinComputations::isMeasuredClass, KotlinForeignData::ofClass)),
      Map.entry(ClassMetrics.WEIGHT_OF_CLASS.getId(), KotlinComputations::weightOfClassMeasure),
      Map.entry(ClassMetrics.TIGHT_CLASS_COHESION.getId(),
          () -> cohesionMeasure(AttributeUses::tightClassCohesion)),
      Map.entry(ClassMetrics.LOOSE_CLASS_COHESION.getId(),
          () -> cohesionMeasure(AttributeUses::looseClassCohesion)),
      Map.entry(ClassMetrics.LACK_OF_COHESION_HENDERSON_SELLERS.getId(),
          () -> cohesionMeasure(AttributeUses::lackOfCohesionHendersonSellers)),
      Map.entry(MethodMetrics.MAINTAINABILITY_INDEX.getId(),
          () -> methodComplexityMeasure(FileComplexity::maintainability)),
      Map.entry(MethodMetrics.NPATH_COMPLEXITY.getId(),
          () -> methodComplexityMeasure(FileComplexity::paths)),
      Map.entry(ClassMetrics.AVERAGE_MAINTAINABILITY_INDEX.getId(),
          () -> classComplexityMeasure(FileComplexity::maintainability, Aggregate.AVERAGE)),
      Map.entry(ClassMetrics.MINIMUM_MAINTAINABILITY_INDEX.getId(),
          () -> classComplexityMeasure(FileComplexity::maintainability, Aggregate.MINIMUM)),
      Map.entry(ClassMetrics.MAXIMUM_NPATH_COMPLEXITY.getId(),
          () -> classComplexityMeasure(FileComplexity::paths, Aggregate.MAXIMUM))
  );

  /**
   * These are class and interface ids whose Java computation runs on the node of the row's own
   * class, through the identity mapping in rowMeasure. They are used only when MEASURES has no
   * Kotlin entry for the id.
   */
  private static final Set<String> HIERARCHY_METRICS = Set.of(
      ClassMetrics.DEPTH_OF_INHERITANCE.getId(), ClassMetrics.NUM_CHILDREN.getId(),
      ClassMetrics.NUM_SUBCLASSES.getId(), ClassMetrics.NUM_INTERFACES_IMPLEMENTED.getId(),
      InterfaceMetrics.NUM_IMPLEMENTATIONS.getId(), InterfaceMetrics.NUM_SUBINTERFACES.getId());

  /**
   * These are ids whose Java graph value gets the hidden functions of the class added by
   * operations(). Both operationMeasure and attributeSumMeasure test an id against this set before
   * choosing how to read its value.
   */
  private static final Set<String> OPERATION_METRICS = Set.of(
      ClassMetrics.CLASS_SIZE_OPERATIONS.getId(), ClassMetrics.NUM_OPERATIONS_ADDED.getId(),
      ClassMetrics.NUM_OPERATIONS_INHERITED.getId(), ClassMetrics.NUM_OPERATIONS_OVERRIDDEN.getId(),
      InterfaceMetrics.INTERFACE_SIZE_OPERATIONS.getId());

  /**
   * This id is handled like a hierarchy metric: the Java computation runs on the graph node of the
   * row's own class.
   */
  private static final Set<String> ATTRIBUTE_METRICS = Set.of(ClassMetrics.NUM_ATTRIBUTES_INHERITED.getId());

  /**
   * These method ids go through rowMethodMeasure, which counts hidden functions itself through
   * hiddenOverriding because they have no graph method.
   */
  private static final Set<String> OVERRIDING_METRICS = Set.of(MethodMetrics.NUM_OVERRIDES.getId(),
      MethodMetrics.NUM_IMPLEMENTATIONS.getId());

  /**
   * Class metrics reported on the file-class row of a file.
   */
  private static final Map<String, FileClassValue> FILE_CLASS_MEASURES = Map.ofEntries(
      Map.entry(ClassMetrics.WEIGHTED_METHOD_COMPLEXITY.getId(),
          (file, key, out) -> out.value(key, file,
              weightedComplexity(KotlinRows.fileClassMethodsOf(file),
                  KotlinCyclomaticComplexity::calculateBranches))),
      Map.entry(ClassMetrics.AVERAGE_OPERATION_COMPLEXITY.getId(),
          (file, key, out) -> operationComplexity(KotlinRows.fileClassMethodsOf(file), key, file, true,
              KotlinCyclomaticComplexity::calculateBranches, out)),
      Map.entry(ClassMetrics.MAXIMUM_OPERATION_COMPLEXITY.getId(),
          (file, key, out) -> operationComplexity(KotlinRows.fileClassMethodsOf(file), key, file, false,
              KotlinCyclomaticComplexity::calculateBranches, out)),
      Map.entry(ClassMetrics.RESPONSE_FOR_CLASS.getId(),
          (file, key, out) -> out.value(key, file, KotlinCalls.responseOf(file))),
      Map.entry(ClassMetrics.CLASS_SIZE_OPERATIONS.getId(),
          (file, key, out) -> out.value(key, file,
              KotlinRows.declaredFileClassMethodsOf(file).size())),
      Map.entry(ClassMetrics.NUM_OPERATIONS_ADDED.getId(),
          (file, key, out) -> out.value(key, file,
              KotlinRows.declaredFileClassMethodsOf(file).stream()
                  .filter(method -> !isAbstract(method)).count())),
      Map.entry(ClassMetrics.LINES_OF_CODE.getId(),
          (file, key, out) -> out.value(key, file, KotlinCode.ofFileClass(file).lines())),
      Map.entry(ClassMetrics.SOURCE_LINES_OF_CODE.getId(), (file, key, out) -> {
        // This mirrors the row version. For example, 30 file-class lines with 4 comment-only lines
        // report 26 under the file-class key.
        KotlinCode code = KotlinCode.ofFileClass(file);
        out.value(key, file, code.lines() - code.commentOnlyLines());
      })
  );

  /**
   * The method and class rows of the file being measured, with their keys. They are
   * computed once per file and shared by every computation over it.
   */
  static final class FileRows {
    private FileRows() {}

    /**
     * The factory gives an empty FileRows. of() must point it at a file before any getter runs,
     * because every getter reads the file field.
     */
    static final RunInput<FileRows> INPUT = RunInput.of("KotlinFileRows", context -> new FileRows());

    /**
     * This decides whether a file passed to enter is new. Only a new file clears the cached rows
     * below.
     */
    private final FileInProgress inProgress = new FileInProgress();
    private @Nullable KtFile file = null;
    /**
     * The method and class maps and the full class list are computed lazily. null means they are
     * not yet computed for the current file.
     */
    private @Nullable Map<KtDeclaration, String> methods = null;
    private @Nullable Map<KtClassOrObject, String> classes = null;
    private @Nullable List<KtClassOrObject> allClasses = null;
    /**
     * fileClass cannot use null as "not computed", because null is also a valid answer for a file
     * without a file-class row. This flag records that the check has already run.
     */
    private boolean fileClassKnown = false;
    private @Nullable String fileClass = null;

    /**
     * The cast means callers must pass a KtFile; any other PsiFile throws ClassCastException here.
     */
    @NotNull
    static FileRows of(@NotNull PsiFile file, @NotNull RunContext context) {
      FileRows rows = context.get(INPUT);
      rows.enter((KtFile) file);
      return rows;
    }

    @NotNull
    Map<KtDeclaration, String> methods() {
      if (methods == null) {
        methods = KotlinKeys.ofMethods(file);
      }
      return methods;
    }

    @NotNull
    Map<KtClassOrObject, String> classes() {
      if (classes == null) {
        Map<KtClassOrObject, String> keys = new LinkedHashMap<>();
        for (KtClassOrObject aClass : KotlinRows.classes(file)) {
          keys.put(aClass, KotlinKeys.ofClass(aClass));
        }
        classes = keys;
      }
      return classes;
    }

    @Nullable
    String fileClass() {
      if (!fileClassKnown) {
        fileClass = KotlinRows.hasFileClassRow(file) ? KotlinKeys.ofFileClass(file) : null;
        fileClassKnown = true;
      }
      return fileClass;
    }

    @NotNull
    List<KtClassOrObject> allClasses() {
      if (allClasses == null) {
        List<KtClassOrObject> found = new ArrayList<>();
        file.accept(new PsiRecursiveElementWalkingVisitor() {
          @Override
          public void visitElement(@NotNull PsiElement element) {
            // A KtEnumEntry is also a KtClassOrObject, so enum entries must be excluded
            // explicitly.
            if (element instanceof KtClassOrObject aClass && !(aClass instanceof KtEnumEntry)) {
              found.add(aClass);
            }
            // The walk descends after recording the element. Nested classes are therefore found
            // too, each parent before its children.
            super.visitElement(element);
          }
        });
        allClasses = found;
      }
      return allClasses;
    }

    /**
     * When inProgress.enter reports false, the same file is still in progress and the caches stay
     * as they are. Otherwise the new file is recorded and every cache and the fileClassKnown flag
     * are cleared, so the lazy getters recompute for it.
     */
    private void enter(KtFile current) {
      if (!inProgress.enter(current)) return;
      file = current;
      methods = null;
      classes = null;
      allClasses = null;
      fileClassKnown = false;
      fileClass = null;
    }
  }

  /**
   * The Halstead counts of the file's methods and classes, cached per file so that
   * every Halstead metric over the same file reads the same counts.
   */
  static final class FileHalstead {
    private FileHalstead() {}

    /**
     * Like FileRows, a single instance comes from the context and is retargeted per file by of().
     */
    static final RunInput<FileHalstead> INPUT = RunInput.of("KotlinFileHalstead", context -> new FileHalstead());

    private final FileInProgress inProgress = new FileInProgress();
    /**
     * The maps are keyed by PSI element and filled on demand. They are emptied only when of() sees
     * a new file.
     */
    private final Map<KtDeclaration, KotlinHalstead.Counts> methods = new HashMap<>();
    private final Map<KtClassOrObject, KotlinHalstead.Counts> classes = new HashMap<>();

    @NotNull
    static FileHalstead of(@NotNull PsiFile file, @NotNull RunContext context) {
      FileHalstead halstead = context.get(INPUT);
      // Clearing on a new file keeps counts of the previous file's elements from piling up. Calls
      // for the same file keep what was already computed.
      if (halstead.inProgress.enter(file)) {
        halstead.methods.clear();
        halstead.classes.clear();
      }
      return halstead;
    }

    @NotNull
    KotlinHalstead.Counts ofMethod(@NotNull KtDeclaration method) {
      // The first caller computes the counts and later calls reuse them. As a result, length,
      // volume, effort and the other Halstead metrics of one method all come from a single Counts
      // object.
      return methods.computeIfAbsent(method, KotlinHalstead::ofMethod);
    }

    @NotNull
    KotlinHalstead.Counts ofClass(@NotNull KtClassOrObject aClass) {
      return classes.computeIfAbsent(aClass, KotlinHalstead::ofClass);
    }
  }

  /**
   * The maintainability index and NPath complexity of the file's methods, cached per
   * file. The maintainability index reads its Halstead volume from the
   * {@link FileHalstead shared Halstead counts}.
   */
  static final class FileComplexity {
    private FileComplexity() {}

    /**
     * FileComplexity is retargeted per file by of(), in the same way as the other per-file inputs.
     */
    static final RunInput<FileComplexity> INPUT = RunInput.of("KotlinFileComplexity", context -> new FileComplexity());

    private final FileInProgress inProgress = new FileInProgress();
    private final Map<KtDeclaration, Double> maintainability = new HashMap<>();
    private final Map<KtDeclaration, Long> paths = new HashMap<>();
    /**
     * This is set on every of() call, not only for a new file. maintainability() relies on it, so
     * instances must be obtained through of().
     */
    private @Nullable FileHalstead halstead = null;

    @NotNull
    static FileComplexity of(@NotNull PsiFile file, @NotNull RunContext context) {
      FileComplexity complexity = context.get(INPUT);
      // Only a new file clears the cached maintainability and path values. Repeated calls for one
      // file keep them.
      if (complexity.inProgress.enter(file)) {
        complexity.maintainability.clear();
        complexity.paths.clear();
      }
      // Fetching FileHalstead through of() also resets its counts when the file is new. The volume
      // read below therefore always belongs to the current file.
      complexity.halstead = FileHalstead.of(file, context);
      return complexity;
    }

    double maintainability(@NotNull KtDeclaration method) {
      // The index combines three inputs: the Halstead volume from the shared counts, the
      // cyclomatic complexity, and the method's line count. Each are passed to
      // MaintainabilityIndex.of. The boxed result is cached per method.
      return maintainability.computeIfAbsent(method, m -> MaintainabilityIndex.of(
          halstead.ofMethod(m).volume(),
          KotlinCyclomaticComplexity.calculate(m),
          KotlinCode.of(m).lines())).doubleValue();
    }

    double paths(@NotNull KtDeclaration method) {
      // NPath is computed once per method and cached as a Long. The long is then widened to the
      // double that callers receive.
      return paths.computeIfAbsent(method, KotlinNPathComplexity::calculate).longValue();
    }
  }

  /**
   * The Kotlin computation of a metric id, falling back to the Kotlin idiom metrics.
   */
  @Nullable
  static LanguageMeasure measure(@NotNull String metricId) {
    // The Supplier is invoked on every call, so each caller gets its own measure. An id without an
    // entry delegates to KotlinIdioms.measure, which can also return null.
    Supplier<LanguageMeasure> measure = MEASURES.get(metricId);
    return measure == null ? KotlinIdioms.measure(metricId) : measure.get();
  }

  /**
   * The Kotlin computation of a metric: its row measure, its file-class measure, or
   * both one after the other; null when it has neither.
   */
  @Nullable
  static LanguageMeasure measure(@NotNull Metric metric) {
    LanguageMeasure rows = rowMeasure(metric);
    LanguageMeasure fileClass = fileClassMeasure(metric);
    // When either part is missing, the other part is returned. When both are missing, the result
    // is null.
    if (fileClass == null || rows == null) return fileClass == null ? rows : fileClass;
    // When both parts exist, the row measure runs first, and then the file-class measure reports
    // into the same output.
    return (file, context, out) -> {
      rows.measure(file, context, out);
      fileClass.measure(file, context, out);
    };
  }

  @Nullable
  private static LanguageMeasure rowMeasure(@NotNull Metric metric) {
    // A Kotlin entry in MEASURES or KotlinIdioms always wins over any fallback to a Java
    // computation.
    LanguageMeasure own = measure(metric.getId());
    if (own != null) return own;
    // An operation metric at class or interface level with a ClassMeasure is routed to
    // operationMeasure. That method adds the hidden functions to the graph value.
    if ((metric.getLevel() == MetricLevel.CLASS || metric.getLevel() == MetricLevel.INTERFACE)
        && OPERATION_METRICS.contains(metric.getId())
        && metric.createComputation() instanceof ClassMeasure operationComputation) {
      return operationMeasure(metric.getId(), operationComputation);
    }
    if (metric.getLevel() == MetricLevel.CLASS || metric.getLevel() == MetricLevel.INTERFACE) {
      // Any other class or interface metric needs a Java ClassMeasure. Without one it has no
      // Kotlin computation.
      if (!(metric.createComputation() instanceof ClassMeasure computation)) return null;
      if (metric.getInputs().contains(DependencyMap.INPUT)) {
        // A graph metric measures the owner a row maps to; only rows of the
        // metric's own level report it.
        Predicate<KtClassOrObject> ofTheLevel = metric.getLevel() == MetricLevel.CLASS
            ? KotlinComputations::isMeasuredClass : KotlinComputations::isMeasuredInterface;
        // When the predicate fails, the function returns null, and graphMeasure then skips the
        // row. A row that passes is measured on the graph node of KotlinGraph.ownerOf for that
        // row.
        return graphMeasure(computation, owner -> ofTheLevel.test(owner) ? KotlinGraph.ownerOf(owner) : null);
      }
      // Hierarchy and attribute metrics map each row to itself, so they measure the node of the
      // row's own class.
      if (HIERARCHY_METRICS.contains(metric.getId()) || ATTRIBUTE_METRICS.contains(metric.getId())) {
        return graphMeasure(computation, owner -> owner);
      }
      // Any other class or interface metric without a Kotlin entry is not computed for Kotlin.
      return null;
    }
    // Only the overriding metrics at method level fall back to a Java MethodMeasure. Every other
    // method id without a Kotlin entry gives null.
    if (metric.getLevel() == MetricLevel.METHOD && OVERRIDING_METRICS.contains(metric.getId())
        && metric.createComputation() instanceof MethodMeasure methodComputation) {
      return rowMethodMeasure(metric.getId(), methodComputation);
    }
    return null;
  }

  @Nullable
  private static LanguageMeasure fileClassMeasure(@NotNull Metric metric) {
    // Only class-level metrics can report on the file-class row. Interface and method metrics
    // never do.
    if (metric.getLevel() != MetricLevel.CLASS) return null;
    FileClassValue own = FILE_CLASS_MEASURES.get(metric.getId());
    if (own != null) {
      return (file, context, out) -> {
        // The key is null when the file has no file-class row, and then nothing is reported.
        String key = FileRows.of(file, context).fileClass();
        if (key != null) own.measure((KtFile) file, key, out);
      };
    }
    // Apart from the fixed table above, only graph metrics with a Java ClassMeasure have a
    // file-class measure.
    if (!metric.getInputs().contains(DependencyMap.INPUT)
        || !(metric.createComputation() instanceof ClassMeasure computation)) return null;
    return (file, context, out) -> {
      String key = FileRows.of(file, context).fileClass();
      // The graph node of the file-class row is looked up with the file itself as the key.
      PsiClass node = key == null ? null : KotlinGraph.nodes((KtFile) file).get(file);
      if (node == null) return;
      // The adapter forwards both plain values and ratios under the file-class key, with the file
      // as the element.
      computation.measure(node, context, new Measurement() {
        @Override
        public void value(double value) {
          out.value(key, file, value);
        }

        @Override
        public void ratio(double numerator, double denominator) {
          out.ratio(key, file, numerator, denominator);
        }
      });
    };
  }

  /**
   * Runs a Java class metric on the graph node of the class each class row maps to,
   * and reports its value under the row.
   */
  private static @NotNull LanguageMeasure graphMeasure(@NotNull ClassMeasure computation,
                                                       @NotNull Function<KtClassOrObject, KtClassOrObject> measured) {
    return (file, context, out) -> {
      // The node map is fetched once per file. Rows that map to null, or whose mapped class has no
      // node, are skipped without a report.
      Map<PsiElement, PsiClass> nodes = KotlinGraph.nodes((KtFile) file);
      for (Map.Entry<KtClassOrObject, String> row : FileRows.of(file, context).classes().entrySet()) {
        KtClassOrObject aClass = measured.apply(row.getKey());
        PsiClass node = aClass == null ? null : nodes.get(aClass);
        if (node == null) continue;
        // The adapter reports under the original row key and element, even when the computation
        // measured another class picked by the measured function.
        computation.measure(node, context, new Measurement() {
          @Override
          public void value(double value) {
            out.value(row.getValue(), row.getKey(), value);
          }

          @Override
          public void ratio(double numerator, double denominator) {
            out.ratio(row.getValue(), row.getKey(), numerator, denominator);
          }
        });
      }
    };
  }

  /**
   * The class's own attributes plus the values of the given Java metrics; a row is
   * only reported when every part has a value.
   */
  private static @NotNull LanguageMeasure attributeSumMeasure(@NotNull Predicate<KtClassOrObject> measured,
                                                              @NotNull Metric... parts) {
    // The sum starts from the class's own attributes. For example, 3 own attributes,
    // NUM_ATTRIBUTES_INHERITED reporting 2, and CLASS_SIZE_OPERATIONS reporting 5 (hidden
    // functions included) give 10.
    return (file, context, out) -> {
      Map<PsiElement, PsiClass> nodes = KotlinGraph.nodes((KtFile) file);
      for (Map.Entry<KtClassOrObject, String> row : FileRows.of(file, context).classes().entrySet()) {
        PsiClass node = nodes.get(row.getKey());
        // A row needs both a graph node and a pass of the level predicate. Each part metric is
        // computed on that node.
        if (node == null || !measured.test(row.getKey())) continue;
        double sum = KotlinMembers.attributes(row.getKey()).size();
        boolean reported = true;
        for (Metric part : parts) {
          // Each part must be a metric whose computation is a ClassMeasure; anything else fails
          // this cast.
          ClassMeasure computation = (ClassMeasure) part.createComputation();
          // Operation parts go through operations() so that hidden functions are added. Other
          // parts are read by javaValue, which ignores ratios.
          Double value = OPERATION_METRICS.contains(part.getId())
              ? operations(part.getId(), computation, row.getKey(), node, context)
              : javaValue(computation, node, context);
          // If any part gives no plain value, the whole row is dropped, so a partial sum is never
          // reported.
          if (value == null) {
            reported = false;
            break;
          }
          sum += value;
        }
        if (reported) out.value(row.getValue(), row.getKey(), sum);
      }
    };
  }

  /**
   * The lines of a class, leaving out those of its inner classes that have rows of
   * their own.
   */
  private static int linesWithoutInnerClasses(KtClassOrObject aClass) {
    // Only inner classes with a row of their own are left out. An inner class without a row stays
    // counted in its outer class.
    return LineCounts.countLinesOutside(aClass, KotlinRows.innerClassesWithRow(aClass));
  }

  /**
   * The comment-only count gets the same inner classes as a membership test. Both counts therefore
   * leave out the same classes. For example, 40 lines outside those inner classes with 6
   * comment-only lines give 34.
   */
  static double sourceLinesWithoutInnerClasses(KtClassOrObject aClass) {
    Set<KtClassOrObject> inner = Set.copyOf(KotlinRows.innerClassesWithRow(aClass));
    return linesWithoutInnerClasses(aClass) - LineCounts.countCommentOnlyLines(aClass, inner::contains);
  }

  /** The primary constructor, if the class declares one, and each secondary constructor. */
  private static double constructors(KtClassOrObject aClass) {
    // A class declared with a parameter list counts its primary constructor. For example, class
    // Foo(x: Int) with two secondary constructors gives 3, and a class with no parameter list and
    // no secondary constructors gives 0.
    return (aClass.getPrimaryConstructorParameterList() == null ? 0 : 1)
        + aClass.getSecondaryConstructors().size();
  }

  /** The tests of a class: those of its specs, its methods and its nested classes. */
  private static double testMethods(KtClassOrObject aClass) {
    // The count sums three things: the tests reported by the class's specs, the test count of each
    // declared method, and, recursively, the totals of each nested class that KotlinTests reports.
    double tests = KotlinSpecs.of(aClass).tests();
    for (KtDeclaration method : KotlinRows.declaredMethodsOf(aClass)) {
      tests += KotlinTests.testCount(method);
    }
    for (KtClassOrObject nested : KotlinTests.nestedClasses(aClass)) {
      // The recursion goes as deep as the nesting, and each nested class adds its own specs,
      // methods and nested classes.
      tests += testMethods(nested);
    }
    return tests;
  }

  /** The assertions of a class: those of its specs, its test methods and its nested classes. */
  private static double testAssertions(KtClassOrObject aClass) {
    double assertions = KotlinSpecs.of(aClass).assertions();
    for (KtDeclaration method : KotlinRows.declaredMethodsOf(aClass)) {
      // Only methods that KotlinTests recognises as tests add their assertions. Assertions in
      // helper methods are not counted.
      if (KotlinTests.isTestMethod(method)) assertions += KotlinTests.assertions(method);
    }
    for (KtClassOrObject nested : KotlinTests.nestedClasses(aClass)) {
      assertions += testAssertions(nested);
    }
    return assertions;
  }

  private static double weightedComplexity(KtClassOrObject aClass, ToIntFunction<KtDeclaration> complexityOf) {
    // This delegates to the list form using every method that KotlinRows.methodsOf gives for the
    // class.
    return weightedComplexity(KotlinRows.methodsOf(aClass), complexityOf);
  }

  /** The summed complexity of the methods that are not abstract. */
  private static double weightedComplexity(List<KtDeclaration> methods, ToIntFunction<KtDeclaration> complexityOf) {
    // For example, methods of complexity 3 and 1 plus one abstract method give 4, because the
    // abstract method is skipped. The sum is kept as an int and returned as a double.
    int complexity = 0;
    for (KtDeclaration method : methods) {
      if (!isAbstract(method)) complexity += complexityOf.applyAsInt(method);
    }
    return complexity;
  }

  private static @NotNull LanguageMeasure operationComplexityMeasure(boolean average, ToIntFunction<KtDeclaration> complexityOf) {
    // Only measured classes are reported, and each class gets the methods that
    // KotlinRows.methodsOf returns. Interfaces never get these complexity values.
    return (file, context, out) -> {
      for (Map.Entry<KtClassOrObject, String> row : FileRows.of(file, context).classes().entrySet()) {
        if (!isMeasuredClass(row.getKey())) continue;
        operationComplexity(KotlinRows.methodsOf(row.getKey()),
            row.getValue(), row.getKey(), average, complexityOf, out);
      }
    };
  }

  @FunctionalInterface
  private interface ComplexityValue {
    /**
     * This lets method and class measures read either maintainability or paths from the one cached
     * FileComplexity.
     */
    double of(@NotNull FileComplexity complexity, @NotNull KtDeclaration method);
  }

  private static @NotNull LanguageMeasure methodComplexityMeasure(@NotNull ComplexityValue value) {
    // Abstract rows are skipped. An external function is not abstract by isAbstract, so it is
    // still measured here.
    return (file, context, out) -> {
      FileComplexity complexity = FileComplexity.of(file, context);
      for (Map.Entry<KtDeclaration, String> row
          : FileRows.of(file, context).methods().entrySet()) {
        if (!isAbstract(row.getKey())) {
          out.value(row.getValue(), row.getKey(), value.of(complexity, row.getKey()));
        }
      }
    };
  }

  /** How a class combines the values of its methods that have a body. */
  private enum Aggregate {AVERAGE, MINIMUM, MAXIMUM}

  private static @NotNull LanguageMeasure classComplexityMeasure(@NotNull ComplexityValue value, @NotNull Aggregate aggregate) {
    return (file, context, out) -> {
      FileComplexity complexity = FileComplexity.of(file, context);
      for (Map.Entry<KtClassOrObject, String> row : FileRows.of(file, context).classes().entrySet()) {
        if (!isMeasuredClass(row.getKey())) continue;
        // The infinite seeds are replaced by the first method's value. Rows with no method that
        // has a body are skipped at the check below, so the seeds are never reported.
        double sum = 0;
        double minimum = Double.POSITIVE_INFINITY;
        double maximum = Double.NEGATIVE_INFINITY;
        int methods = 0;
        for (KtDeclaration method : KotlinRows.methodsOf(row.getKey())) {
          // hasBody is false for external functions too, so external functions are left out of
          // these class aggregates even though the method measure reports them.
          if (!hasBody(method)) continue;
          double methodValue = value.of(complexity, method);
          sum += methodValue;
          minimum = Math.min(minimum, methodValue);
          maximum = Math.max(maximum, methodValue);
          methods++;
        }
        if (methods == 0) continue;
        // For example, maintainability values 80, 60 and 100 report the ratio 240/3 for AVERAGE,
        // 60 for MINIMUM and 100 for MAXIMUM.
        switch (aggregate) {
          case AVERAGE -> out.ratio(row.getValue(), row.getKey(), sum, methods);
          case MINIMUM -> out.value(row.getValue(), row.getKey(), minimum);
          case MAXIMUM -> out.value(row.getValue(), row.getKey(), maximum);
        }
      }
    };
  }

  /**
   * The average or maximum complexity of the methods with a body; nothing is
   * reported when there are none.
   */
  private static void operationComplexity(List<KtDeclaration> methods, String key, PsiElement element,
                                          boolean average, ToIntFunction<KtDeclaration> complexityOf,
                                          KeyedMeasurement out) {
    // The maximum starts at 0. For example, methods with body values 2, 0 and 5 report the ratio
    // 7/3 when averaging, or 5 otherwise. Methods without a body add nothing and do not count.
    int complexity = 0;
    int maxComplexity = 0;
    int numMethods = 0;
    for (KtDeclaration method : methods) {
      if (!hasBody(method)) continue;
      int methodComplexity = complexityOf.applyAsInt(method);
      complexity += methodComplexity;
      maxComplexity = Math.max(maxComplexity, methodComplexity);
      numMethods++;
    }
    if (numMethods == 0) return;
    if (average) {
      out.ratio(key, element, complexity, numMethods);
    } else {
      out.value(key, element, maxComplexity);
    }
  }

  private static @NotNull LanguageMeasure classStatementsMeasure() {
    return (file, context, out) -> {
      // The full set of class row keys is passed along with each class so that
      // KotlinCounts.statements can see which classes in the file have rows.
      Map<KtClassOrObject, String> classes = FileRows.of(file, context).classes();
      Set<KtClassOrObject> rows = classes.keySet();
      for (Map.Entry<KtClassOrObject, String> row : classes.entrySet()) {
        if (isMeasuredClass(row.getKey())) {
          out.value(row.getValue(), row.getKey(), KotlinCounts.statements(row.getKey(), rows));
        }
      }
    };
  }

  private static @NotNull LanguageMeasure operationSizeMeasure(boolean average) {
    return (file, context, out) -> {
      for (Map.Entry<KtClassOrObject, String> row : FileRows.of(file, context).classes().entrySet()) {
        if (!isMeasuredClass(row.getKey())) continue;
        // An empty list means there are no operations, and the row is skipped, which also keeps
        // Collections.max from seeing an empty list. For example, sizes [4, 10, 1] report 15/3
        // when averaging, or 10 otherwise.
        List<Integer> sizes = KotlinCounts.operationSizes(row.getKey());
        if (sizes.isEmpty()) continue;
        if (average) {
          out.ratio(row.getValue(), row.getKey(), sizes.stream().mapToInt(Integer::intValue).sum(), sizes.size());
        } else {
          out.value(row.getValue(), row.getKey(), Collections.max(sizes));
        }
      }
    };
  }

  private static @NotNull LanguageMeasure operationParametersMeasure() {
    return (file, context, out) -> {
      for (Map.Entry<KtClassOrObject, String> row : FileRows.of(file, context).classes().entrySet()) {
        if (!isMeasuredClass(row.getKey())) continue;
        // Only the methods declared in the class count. For example, methods with 2, 0 and 1
        // parameters report the ratio 3/3. No empty check is made before the ratio is reported.
        List<KtDeclaration> methods = KotlinRows.declaredMethodsOf(row.getKey());
        int parameters = 0;
        for (KtDeclaration method : methods) parameters += KotlinCounts.parameters(method);
        out.ratio(row.getValue(), row.getKey(), parameters, methods.size());
      }
    };
  }

  /**
   * Decides which decisions the essential and design complexities leave out. A
   * decision is essential-reducible when it contains no jump out of it, and
   * design-reducible when its branches call nothing. Nested functions and classes
   * are not searched for jumps.
   */
  static final class Reductions {
    private Reductions() {}

    /**
     * Any jump found by jumps() keeps a decision in the essential complexity.
     */
    static boolean isEssentialReducible(@NotNull PsiElement decision) {
      return !jumps(decision);
    }

    static boolean isDesignReducible(@NotNull PsiElement decision) {
      // Each kind of decision names the part that is searched for calls. A missing part, such as
      // an absent else, counts as having no call.
      return switch (decision) {
        case KtIfExpression expr -> !calls(expr.getThen(), false)
            && !calls(expr.getElse(), false);
        case KtLoopExpression loop -> !calls(loop.getBody(), false);
        case KtCatchClause clause -> !calls(clause.getCatchBody(), false);
        // Only here are condition and loop-range nodes skipped. Calls in the conditions of ifs and
        // in the ranges of loops nested inside the entry's branch expression do not make the entry
        // irreducible.
        case KtWhenEntry entry -> !calls(entry.getExpression(), true);
        // The guarded elvis case must come before the plain KtBinaryExpression case, because a
        // pattern switch takes the first matching case.
        case KtBinaryExpression elvis when KotlinCyclomaticComplexity.isElvis(elvis) ->
            !calls(elvis.getRight(), false);
        // For any other binary decision, the right operand of every link in the chain is searched,
        // and the first call ends the search. The left side of the first link is never searched.
        case KtBinaryExpression chain -> {
          boolean reducible = true;
          for (KtBinaryExpression link : KotlinCyclomaticComplexity.chainOf(chain)) {
            if (calls(link.getRight(), false)) {
              reducible = false;
              break;
            }
          }
          yield reducible;
        }
        // Any other decision kind is always reducible for design complexity.
        default -> true;
      };
    }

    private static boolean jumps(PsiElement decision) {
      // A one-element array lets the anonymous visitor record the result, because a captured local
      // must be effectively final.
      boolean[] found = {false};
      decision.accept(new PsiRecursiveElementWalkingVisitor() {
        @Override
        public void visitElement(@NotNull PsiElement element) {
          boolean jump = switch (element) {
            // An unlabeled return always counts as a jump. A labeled return counts unless a lambda
            // lies between it and the decision, so return@label out of a lambda inside the
            // decision is not a jump.
            case KtReturnExpression ret -> ret.getLabelName() == null
                || !inLambda(ret, decision);
            // A throw counts only when no lambda lies between it and the decision. Break and
            // continue always count.
            case KtThrowExpression ignored -> !inLambda(element, decision);
            case KtBreakExpression ignored -> true;
            case KtContinueExpression ignored -> true;
            default -> false;
          };
          // stopWalking ends the whole traversal at the first jump, so the result is true as soon
          // as one jump is seen.
          if (jump) {
            found[0] = true;
            stopWalking();
          } else if (!(element instanceof KtNamedFunction)
              && !(element instanceof KtClassOrObject)) {
            super.visitElement(element);
          }
        }
      });
      return found[0];
    }

    private static boolean inLambda(PsiElement element, PsiElement decision) {
      // The walk stops at the decision, so a lambda that encloses the decision itself is never
      // counted. If the decision is not an ancestor, the walk goes on up to the root.
      for (PsiElement parent = element.getParent(); parent != null && parent != decision; parent = parent.getParent()) {
        if (parent instanceof KtLambdaExpression) return true;
      }
      return false;
    }

    private static boolean calls(@Nullable PsiElement branch, boolean skipConditions) {
      if (branch == null) return false;
      // This is the same one-element holder that jumps() uses, so the visitor can record a result.
      boolean[] found = {false};
      branch.accept(new PsiRecursiveElementWalkingVisitor() {
        @Override
        public void visitElement(@NotNull PsiElement element) {
          // Plain calls, callable references, object literals and infix calls all count as calls.
          // The first one found stops the walk.
          if (element instanceof KtCallExpression
              || element instanceof KtCallableReferenceExpression
              || element instanceof KtObjectLiteralExpression
              || isInfixCall(element)) {
            found[0] = true;
            stopWalking();
          } else if (!skipConditions || !isCondition(element)) {
            super.visitElement(element);
          }
        }
      });
      return found[0];
    }

    private static boolean isInfixCall(PsiElement element) {
      // In the Kotlin PSI, an infix call such as "a to b" has an identifier as its operation
      // token, while operators such as + or && have their own tokens.
      return element instanceof KtBinaryExpression binary
          && binary.getOperationToken() == KtTokens.IDENTIFIER;
    }

    private static boolean isCondition(PsiElement element) {
      // The type is read from the AST node. CONDITION wraps the condition of an if or a while, and
      // LOOP_RANGE wraps the range of a for.
      IElementType type = element.getNode().getElementType();
      return type == KtNodeTypes.CONDITION || type == KtNodeTypes.LOOP_RANGE;
    }
  }

  private static @NotNull LanguageMeasure controlDensityMeasure() {
    return (file, context, out) -> {
      for (Map.Entry<KtDeclaration, String> row : FileRows.of(file, context).methods().entrySet()) {
        if (isAbstract(row.getKey())) continue;
        KotlinControlFlow.Density density = KotlinControlFlow.density(row.getKey());
        // A method with no statements reports 0.0 instead of a ratio. Otherwise, for example, 3
        // control statements out of 12 report 3/12.
        if (density.statements() == 0) {
          out.value(row.getValue(), row.getKey(), 0.0);
        } else {
          out.ratio(row.getValue(), row.getKey(), density.controls(), density.statements());
        }
      }
    };
  }

  private static @NotNull LanguageMeasure relativeLinesMeasure() {
    return (file, context, out) -> {
      // Class line counts are cached only for this one run over the file. Methods of the same
      // class then share a single count.
      Map<KtClassOrObject, Integer> classLines = new HashMap<>();
      for (Map.Entry<KtDeclaration, String> row : FileRows.of(file, context).methods().entrySet()) {
        // A row that KotlinRows.isInitRow accepts is the class itself, as the cast shows. Other
        // rows use the nearest strictly enclosing class. Top-level functions have none and are
        // skipped.
        KtClassOrObject owner = KotlinRows.isInitRow(row.getKey()) ? (KtClassOrObject) row.getKey()
            : PsiTreeUtil.getParentOfType(row.getKey(), KtClassOrObject.class, true);
        if (owner == null) continue;
        int numClassLines = classLines.computeIfAbsent(owner, KotlinComputations::linesWithoutInnerClasses);
        // A class with zero counted lines gives no ratio. Otherwise, for example, a 12-line method
        // in a 60-line class reports 12/60.
        if (numClassLines > 0) {
          out.ratio(row.getValue(), row.getKey(), KotlinCode.of(row.getKey()).lines(), numClassLines);
        }
      }
    };
  }

  private static @NotNull LanguageMeasure methodCommentRatioMeasure() {
    return (file, context, out) -> {
      for (Map.Entry<KtDeclaration, String> row : FileRows.of(file, context).methods().entrySet()) {
        KotlinCode code = KotlinCode.of(row.getKey());
        int lines = code.lines();
        // Every method row is measured here, abstract ones included. Zero lines report 0.0.
        // Otherwise, for example, 4 comment lines out of 20 report 4/20.
        if (lines == 0) {
          out.value(row.getValue(), row.getKey(), 0.0);
        } else {
          out.ratio(row.getValue(), row.getKey(), code.commentLines(), lines);
        }
      }
    };
  }

  private static @NotNull LanguageMeasure methodTrueCommentRatioMeasure() {
    return (file, context, out) -> {
      for (Map.Entry<KtDeclaration, String> row : FileRows.of(file, context).methods().entrySet()) {
        KotlinCode code = KotlinCode.of(row.getKey());
        int commentLines = code.commentOnlyLines();
        // The denominator is the lines that are not comment-only. For example, 20 lines with 5
        // comment-only lines report 5/15.
        out.ratio(row.getValue(), row.getKey(), commentLines, code.lines() - commentLines);
      }
    };
  }

  private static @NotNull LanguageMeasure classCommentRatioMeasure(@NotNull Predicate<KtClassOrObject> measured, boolean onlyComments) {
    return (file, context, out) -> {
      for (Map.Entry<KtClassOrObject, String> row : FileRows.of(file, context).classes().entrySet()) {
        KtClassOrObject aClass = row.getKey();
        if (!measured.test(aClass)) continue;
        int lines = linesWithoutInnerClasses(aClass);
        // The true ratio compares comment-only lines with the remaining lines, leaving out the
        // same inner classes as the line count. For example, 50 lines with 10 comment-only lines
        // give 10/40. Otherwise the class's own comment lines are compared with all its lines.
        if (onlyComments) {
          Set<KtClassOrObject> inner = Set.copyOf(KotlinRows.innerClassesWithRow(aClass));
          int commentLines = LineCounts.countCommentOnlyLines(aClass, inner::contains);
          out.ratio(row.getValue(), aClass, commentLines, lines - commentLines);
        } else {
          out.ratio(row.getValue(), aClass, KotlinComments.ownCommentLines(aClass), lines);
        }
      }
    };
  }

  private static @NotNull LanguageMeasure docCoverageMeasure(@NotNull Predicate<KtClassOrObject> measured,
                                                             @NotNull Function<KtClassOrObject, List<KtDeclaration>> documentable) {
    return (file, context, out) -> {
      for (Map.Entry<KtClassOrObject, String> row : FileRows.of(file, context).classes().entrySet()) {
        if (!measured.test(row.getKey())) continue;
        List<KtDeclaration> declarations = documentable.apply(row.getKey());
        // The measure reports the documented declarations over all documentable ones. For example,
        // 3 documented out of 4 report 3/4.
        out.ratio(row.getValue(), row.getKey(),
            declarations.stream().filter(KotlinComments::isDocumented).count(), declarations.size());
      }
    };
  }

  private static @NotNull LanguageMeasure weightOfClassMeasure() {
    return (file, context, out) -> {
      for (Map.Entry<KtClassOrObject, String> row : FileRows.of(file, context).classes().entrySet()) {
        if (!isMeasuredClass(row.getKey())) continue;
        // The measure reports the functional members of the class over all its members, as
        // KotlinMembers.weight counts them.
        KotlinMembers.Weight weight = KotlinMembers.weight(row.getKey());
        out.ratio(row.getValue(), row.getKey(), weight.functional(), weight.members());
      }
    };
  }

  private static @NotNull LanguageMeasure classTodoMeasure(@NotNull Predicate<KtClassOrObject> measured) {
    return (file, context, out) -> {
      CurrentFileCache cache = context.get(CurrentFileCache.INPUT);
      Map<KtClassOrObject, String> rows = FileRows.of(file, context).classes();
      // This predicate accepts only classes or objects that have a row in this file and pass
      // either level test. An annotation-class row fails both tests.
      Predicate<PsiElement> hasRow = element -> element instanceof KtClassOrObject aClass
          && rows.containsKey(aClass) && (isMeasuredClass(aClass) || isMeasuredInterface(aClass));
      for (Map.Entry<KtClassOrObject, String> row : rows.entrySet()) {
        if (measured.test(row.getKey())) {
          out.value(row.getValue(), row.getKey(), cache.ownTodoItemsCount(row.getKey(), hasRow));
        }
      }
    };
  }

  /** A value measured on the file-class row of a file. */
  @FunctionalInterface
  private interface FileClassValue {
    void measure(@NotNull KtFile file, @NotNull String key, @NotNull KeyedMeasurement out);
  }

  /** A row measure whose value is read off one method row at a time. */
  @FunctionalInterface
  interface MethodValue {
    double of(@NotNull KtDeclaration method);
  }

  /** A row measure whose value is read off one class row at a time. */
  @FunctionalInterface
  interface ClassValue {
    double of(@NotNull KtClassOrObject aClass);
  }

  /** The call count of a hidden function, which has no graph method of its own. */
  @FunctionalInterface
  private interface HiddenCount {
    int of(@NotNull MethodCallMap callMap, @NotNull PsiElement function,
           @NotNull Function<PsiElement, List<? extends PsiElement>> supers);
  }

  /**
   * Unlike codeMeasure, this reports every method row, abstract ones included.
   */
  static @NotNull LanguageMeasure methodMeasure(@NotNull MethodValue value) {
    return (file, context, out) -> {
      for (Map.Entry<KtDeclaration, String> row : FileRows.of(file, context).methods().entrySet()) {
        out.value(row.getValue(), row.getKey(), value.of(row.getKey()));
      }
    };
  }

  private static @NotNull LanguageMeasure timesCalledMeasure(@NotNull ToIntBiFunction<MethodCallMap, PsiMethod> count,
                                                             @NotNull HiddenCount hiddenCount) {
    return (file, context, out) -> {
      for (Map.Entry<KtDeclaration, String> row : FileRows.of(file, context).methods().entrySet()) {
        // A row with a graph method uses the graph count. A hidden function with no graph method
        // uses hiddenCount with its call supers. Any other row reports nothing. Both entries in
        // MEASURES pass overloads of one MethodCallMap method, and the functional-interface type
        // picks the overload.
        PsiMethod method = KotlinGraph.methodOf(row.getKey());
        if (method != null) {
          out.value(row.getValue(), row.getKey(), count.applyAsInt(context.get(MethodCallMap.INPUT), method));
        } else if (KotlinHiddenFunctions.isHidden(row.getKey())) {
          out.value(row.getValue(), row.getKey(),
              hiddenCount.of(context.get(MethodCallMap.INPUT), row.getKey(), KotlinHiddenFunctions::callSupers));
        }
      }
    };
  }

  /**
   * The predicate picks the level, class or interface, and the value is computed directly on the
   * Kotlin class without the graph.
   */
  static @NotNull LanguageMeasure classMeasure(@NotNull Predicate<KtClassOrObject> measured, @NotNull ClassValue value) {
    return (file, context, out) -> {
      for (Map.Entry<KtClassOrObject, String> row : FileRows.of(file, context).classes().entrySet()) {
        if (measured.test(row.getKey())) {
          out.value(row.getValue(), row.getKey(), value.of(row.getKey()));
        }
      }
    };
  }

  private static @NotNull LanguageMeasure cohesionMeasure(@NotNull BiConsumer<AttributeUses, Measurement> metric) {
    return (file, context, out) -> {
      for (Map.Entry<KtClassOrObject, String> row : FileRows.of(file, context).classes().entrySet()) {
        // The level test and the cohesion data both use KotlinGraph.ownerOf for the row, while the
        // result is reported under the row's own key and element.
        KtClassOrObject owner = KotlinGraph.ownerOf(row.getKey());
        if (!isMeasuredClass(owner)) continue;
        metric.accept(KotlinCohesion.uses(owner), new Measurement() {
          @Override
          public void value(double value) {
            out.value(row.getValue(), row.getKey(), value);
          }

          @Override
          public void ratio(double numerator, double denominator) {
            out.ratio(row.getValue(), row.getKey(), numerator, denominator);
          }
        });
      }
    };
  }

  /** A method measure that skips abstract methods, which have no code. */
  static @NotNull LanguageMeasure codeMeasure(@NotNull MethodValue value) {
    return (file, context, out) -> {
      for (Map.Entry<KtDeclaration, String> row : FileRows.of(file, context).methods().entrySet()) {
        if (!isAbstract(row.getKey())) {
          out.value(row.getValue(), row.getKey(), value.of(row.getKey()));
        }
      }
    };
  }

    /**
     * Properties, constructors and any other declarations that are not named functions are never
     * abstract by this test.
     */
    static boolean isAbstract(@NotNull KtDeclaration method) {
        return method instanceof KtNamedFunction function
            // An external function has no body but is not abstract.
            && !function.hasBody() && !function.hasModifier(KtTokens.EXTERNAL_KEYWORD);
    }

    /** Whether the declaration has code: anything but a function without a body. */
    static boolean hasBody(@NotNull KtDeclaration method) {
        // This differs from isAbstract for external functions: they have no body, so they count as
        // having no code here even though they are not abstract.
        return !(method instanceof KtNamedFunction function) || function.hasBody();
    }

    static boolean isMeasuredClass(@NotNull KtClassOrObject aClass) {
        // Everything that KotlinRows does not call an interface or an annotation is measured as a
        // class.
        return !KotlinRows.isInterface(aClass) && !KotlinRows.isAnnotation(aClass);
    }

    static boolean isMeasuredInterface(@NotNull KtClassOrObject aClass) {
        // Annotation classes pass neither this test nor isMeasuredClass, so class and interface
        // metrics skip them.
        return KotlinRows.isInterface(aClass);
    }

    /**
     * A Halstead metric of each method that is not abstract, read from the counts
     * {@link FileHalstead} keeps for the file.
     */
    private static @NotNull LanguageMeasure methodHalsteadMeasure(@NotNull ToDoubleFunction<KotlinHalstead.Counts> measure) {
        return (file, context, out) -> {
            // FileHalstead is fetched before counts are read, so counts kept from a previous file
            // are dropped first.
            FileHalstead halstead = FileHalstead.of(file, context);
            for (Map.Entry<KtDeclaration, String> row : FileRows.of(file, context).methods().entrySet()) {
                if (!isAbstract(row.getKey())) {
                    out.value(row.getValue(), row.getKey(), measure.applyAsDouble(halstead.ofMethod(row.getKey())));
                }
            }
        };
    }

    private static @NotNull LanguageMeasure classHalsteadMeasure(@NotNull ToDoubleFunction<KotlinHalstead.Counts> measure) {
        return (file, context, out) -> {
            // Only measured classes are reported, and their counts are cached alongside the method
            // counts for the same file.
            FileHalstead halstead = FileHalstead.of(file, context);
            for (Map.Entry<KtClassOrObject, String> row : FileRows.of(file, context).classes().entrySet()) {
                if (isMeasuredClass(row.getKey())) {
                    out.value(row.getValue(), row.getKey(), measure.applyAsDouble(halstead.ofClass(row.getKey())));
                }
            }
        };
    }

    /** The counts of a method that the QCP formulas combine. */
    private record QcpCounts(KotlinHalstead.Counts halstead, int branches, int controls, int executable,
                             int jumps, int depth) {}

    /**
     * The formulas are plain sums. For example, correctness with difficulty 4.5, 3 control
     * statements, 10 executable statements and 2 branches gives 4.5 + 3 + 10 + 4 = 21.5.
     */
    private static @NotNull LanguageMeasure qcpMeasure(@NotNull ToDoubleFunction<QcpCounts> formula) {
        return (file, context, out) -> {
            FileHalstead halstead = FileHalstead.of(file, context);
            for (Map.Entry<KtDeclaration, String> row : FileRows.of(file, context).methods().entrySet()) {
                KtDeclaration method = row.getKey();
                if (isAbstract(method)) continue;
                // The record is filled by position: branches takes the branch count from
                // KotlinCyclomaticComplexity, jumps takes KotlinCounts.branchStatements, and depth
                // takes the nesting depth that leaves out nested code.
                out.value(row.getValue(), method, formula.applyAsDouble(new QcpCounts(
                    halstead.ofMethod(method),
                    KotlinCyclomaticComplexity.calculateBranches(method),
                    KotlinCounts.controlStatements(method),
                    KotlinCounts.executableStatements(method),
                    KotlinCounts.branchStatements(method),
                    KotlinControlFlow.nestingDepthWithoutNestedCode(method))));
            }
        };
    }

    /**
     * Runs a Java method metric on the graph method of each method row. A hidden
     * function has no graph method, so its overriding count is computed here.
     */
    private static @NotNull LanguageMeasure rowMethodMeasure(@NotNull String metricId, @NotNull MethodMeasure computation) {
        return (file, context, out) -> {
            for (Map.Entry<KtDeclaration, String> row : FileRows.of(file, context).methods().entrySet()) {
                // A hidden function with no row method is handled here and must be a
                // KtNamedFunction for the cast. A null result from hiddenOverriding means the
                // metric does not apply, so nothing is reported.
                PsiMethod method = KotlinGraph.rowMethodOf(row.getKey());
                if (method == null && KotlinHiddenFunctions.isHidden(row.getKey())) {
                    Integer value = hiddenOverriding(metricId, (KtNamedFunction) row.getKey(), context.get(InheritorMap.INPUT));
                    if (value != null) out.value(row.getValue(), row.getKey(), value.intValue());
                    continue;
                }
                // A row that is neither a graph method nor a hidden function reports nothing.
                if (method == null) continue;
                // The adapter passes the Java metric's value or ratio through under the row's key
                // and element.
                computation.measure(method, context, new Measurement() {
                    @Override
                    public void value(double value) {
                        out.value(row.getValue(), row.getKey(), value);
                    }

                    @Override
                    public void ratio(double numerator, double denominator) {
                        out.ratio(row.getValue(), row.getKey(), numerator, denominator);
                    }
                });
            }
        };
    }

    /**
     * The number of overriding or implementing functions of a hidden function, or
     * null where the metric does not apply to it.
     */
    private static @Nullable Integer hiddenOverriding(@NotNull String metricId, @NotNull KtNamedFunction function,
                                                      @NotNull InheritorMap inheritors) {
        // For NUM_OVERRIDES, only concrete functions that KotlinHiddenFunctions calls overridable
        // get a value, and that value is the count of all functions that override them.
        if (metricId.equals(MethodMetrics.NUM_OVERRIDES.getId())) {
            return !isAbstract(function) && KotlinHiddenFunctions.isOverridable(function)
                ? KotlinHiddenFunctions.overriding(function, inheritors).size() : null;
        }
        // For the implementations metric, only abstract functions with an owner get a value. Among
        // the overriding functions, only concrete ones count. For example, two concrete overrides
        // and one abstract override give 2.
        if (!isAbstract(function) || KotlinHiddenFunctions.ownerOf(function) == null) return null;
        int implementations = 0;
        for (KtNamedFunction overriding : KotlinHiddenFunctions.overriding(function, inheritors)) {
            if (!isAbstract(overriding)) implementations++;
        }
        return implementations;
    }

    /**
     * An operation metric of each class row: the Java graph value of its node plus
     * the hidden functions the graph does not see.
     */
    private static @NotNull LanguageMeasure operationMeasure(@NotNull String metricId, @NotNull ClassMeasure computation) {
        return (file, context, out) -> {
            // Rows without a graph node are skipped. A row whose Java value is missing is also
            // skipped, because operations returns null for it.
            Map<PsiElement, PsiClass> nodes = KotlinGraph.nodes((KtFile) file);
            for (Map.Entry<KtClassOrObject, String> row
                    : FileRows.of(file, context).classes().entrySet()) {
                PsiClass node = nodes.get(row.getKey());
                if (node == null) continue;
                Double value = operations(metricId, computation, row.getKey(), node, context);
                if (value != null) out.value(row.getValue(), row.getKey(), value);
            }
        };
    }

    /**
     * The Java graph value of an operation metric plus the hidden functions it counts,
     * or null when the graph reports no value.
     */
    private static @Nullable Double operations(@NotNull String metricId, @NotNull ClassMeasure computation,
                                               @NotNull KtClassOrObject aClass, @NotNull PsiClass node,
                                               @NotNull RunContext context) {
        // If the graph reports no plain value, no hidden functions are added and the row gets no
        // value.
        Double value = javaValue(computation, node, context);
        if (value == null) return null;
        List<KtNamedFunction> declared = KotlinHiddenFunctions.declaredIn(aClass);
        int hidden;
        // The size metrics add every declared hidden function plus the inherited ones, abstract or
        // not.
        if (metricId.equals(ClassMetrics.CLASS_SIZE_OPERATIONS.getId())
            || metricId.equals(InterfaceMetrics.INTERFACE_SIZE_OPERATIONS.getId())) {
            hidden = declared.size() + KotlinHiddenFunctions.inherited(aClass, node).size();
        } else if (metricId.equals(ClassMetrics.NUM_OPERATIONS_INHERITED.getId())) {
            hidden = 0;
            for (KtNamedFunction method : KotlinHiddenFunctions.inherited(aClass, node)) {
                hidden += isAbstract(method) ? 0 : 1;
            }
        } else {
            // NUM_OPERATIONS_ADDED and every other id reaching this branch count only the concrete
            // declared hidden functions. For added, a function counts when it is private or has no
            // concrete super. For the other ids, it counts when it has a concrete super. For
            // example, a graph value of 4 with one public function that has a concrete super gives
            // 4 for added and 5 for overridden.
            boolean added = metricId.equals(ClassMetrics.NUM_OPERATIONS_ADDED.getId());
            hidden = 0;
            for (KtNamedFunction method : declared) {
                if (isAbstract(method)) continue;
                boolean counted = added
                    ? KotlinHiddenFunctions.isPrivate(method) || !KotlinHiddenFunctions.hasConcreteSuper(method)
                    : KotlinHiddenFunctions.hasConcreteSuper(method);
                if (counted) hidden++;
            }
        }
        return value + hidden;
    }

    /** The value a Java class metric reports for the node, or null if it reports none. */
    private static @Nullable Double javaValue(@NotNull ClassMeasure computation, @NotNull PsiClass node,
                                              @NotNull RunContext context) {
        // The one-element array carries the reported value out of the anonymous Measurement. If
        // value is called more than once, the last call wins. A computation that reports only a
        // ratio leaves null.
        Double[] value = {null};
        computation.measure(node, context, new Measurement() {
            @Override
            public void value(double measured) {
                value[0] = measured;
            }

            @Override
            public void ratio(double numerator, double denominator) {
                // Only a plain value is read.
            }
        });
        return value[0];
    }
}
