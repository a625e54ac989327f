/*
 * Holds a fixed, ordered list of metric ids and answers whether a metric or id belongs to it. The
 * list keeps its declared order for callers that walk it, as ProfileLimits does to order its
 * results. A set copy of the same ids serves the lookups. Both isLocal overloads end in that one
 * set lookup, the Metric overload by passing its id.
 */
package stau.metro.editor;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;

/**
 * The fixed set of method, class and interface metrics treated as local metrics.
 */
public final class LocalMetrics {

  /** Ids of the local metrics, grouped by level (method, class, interface). */
  public static final List<String> IDS = List.of(
      // Methods.
      "method.cc", "method.ev", "method.iv",
      "method.cognitive-complexity", "method.npath", "method.nbd", "method.conditional-nesting-depth",
      "method.loop-nesting-depth", "method.control-density",
      "method.loc", "method.ncloc", "method.cloc", "method.jloc", "method.rloc",
      "method.comment-ratio", "method.true-comment-ratio", "method.todo-comments",
      "method.statements", "method.executable-statements", "method.branch-statements",
      "method.control-statements", "method.loop-statements", "method.return-points",
      "method.exceptions-caught", "method.exceptions-thrown", "method.null-checks",
      "method.type-casts", "method.assert-statements", "method.method-calls", "method.expressions",
      "method.parameters", "method.type-parameters",
      // Methods: Halstead measures.
      "method.halstead-length", "method.halstead-vocabulary", "method.halstead-volume",
      "method.halstead-difficulty", "method.halstead-effort", "method.halstead-bugs",
      "method.qcp-correctness", "method.qcp-maintainability", "method.qcp-reliability",
      "method.mi",
      // Classes.
      "class.wmc", "class.ocavg", "class.ocmax", "class.npath-max", "class.osavg", "class.osmax",
      "class.opavg",
      "class.loc", "class.ncloc", "class.cloc", "class.jloc", "class.comment-ratio",
      "class.true-comment-ratio", "class.todo-comments", "class.statements", "class.constructors",
      "class.inner-classes", "class.type-parameters", "class.commands", "class.queries",
      "class.naac", "class.lcom", "class.javadoc-field-coverage", "class.javadoc-method-coverage",
      // Classes: Halstead measures.
      "class.halstead-length", "class.halstead-vocabulary", "class.halstead-volume",
      "class.halstead-difficulty", "class.halstead-effort", "class.halstead-bugs",
      "class.mi-avg", "class.mi-min",
      // Interfaces.
      "interface.loc", "interface.ncloc", "interface.cloc", "interface.jloc",
      "interface.comment-ratio", "interface.true-comment-ratio", "interface.todo-comments",
      "interface.commands", "interface.queries", "interface.type-parameters", "interface.isa",
      "interface.javadoc-field-coverage", "interface.javadoc-method-coverage");

  /**
   * Built once at class load from IDS, so the two always hold the same ids; the set gives
   * constant-time lookups instead of scanning the list, and Set.copyOf folds any repeated id into
   * one entry instead of failing.
   */
  private static final Set<String> ID_SET = Set.copyOf(IDS);

  /**
   * Only static members are used, so no instance is ever created.
   */
  private LocalMetrics() {
  }

  /** Whether the metric is one of the local metrics. */
  public static boolean isLocal(@NotNull Metric metric) {
    // A Metric counts as local exactly when its id is in the list; its level or other properties
    // are not consulted.
    return isLocal(metric.getId());
  }

  /** Whether a metric id is one of the local metrics. */
  public static boolean isLocal(@NotNull @NonNls String metricId) {
    // Exact, case-sensitive match: "method.cc" is local, while "Method.cc" or "method.cc " is not;
    // an unknown id yields false rather than an error.
    return ID_SET.contains(metricId);
  }
}
