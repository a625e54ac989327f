/*
 * Declares the file-type metrics as constants and collects them in ALL. Each constant pairs an
 * identifier and an aggregation with a factory that builds its calculator from the Metric.
 */
package stau.metro.metrics.filetypes;

import java.util.List;
import java.util.function.Function;

import stau.metro.core.Aggregation;
import stau.metro.core.Metric;
import stau.metro.core.MetricComputation;
import stau.metro.core.MetricDefinition;
import stau.metro.core.MetricLevel;

/** Standard metrics for file types. */
public final class FileTypeMetrics {

  /**
   * Fixes the level to FILE_TYPE, so each constant below states only its id, its aggregation and
   * its calculator.
   */
  private static MetricDefinition define(String id, Aggregation aggregation,
      Function<? super Metric, ? extends MetricComputation> factory) {
    return MetricDefinition.define(id, MetricLevel.FILE_TYPE, aggregation, factory);
  }

  private FileTypeMetrics() {
  }

  public static final MetricDefinition COMMENT_LINES_OF_CODE = define("filetype.cloc",
      Aggregation.SUM, CommentLinesOfCodeFileTypeCalculator::new);
  /**
   * The ratio metric uses RATIO aggregation, while the line and count metrics use SUM.
   */
  public static final MetricDefinition COMMENT_RATIO = define("filetype.comment-ratio",
      Aggregation.RATIO, CommentRatioFileTypeCalculator::new);
  public static final MetricDefinition LINES_OF_CODE = define("filetype.loc",
      Aggregation.SUM, LinesOfCodeFileTypeCalculator::new);
  public static final MetricDefinition NON_COMMENT_LINES_OF_CODE = define("filetype.ncloc",
      Aggregation.SUM, NonCommentLinesOfCodeFileTypeCalculator::new);
  public static final MetricDefinition NUM_FILES = define("filetype.files",
      Aggregation.SUM, NumFilesFileTypeCalculator::new);
  public static final MetricDefinition TODO_COMMENT_COUNT = define("filetype.todo-comments",
      Aggregation.SUM, TodoCommentCountFileTypeCalculator::new);

  /**
   * Comes after the constants because static fields initialize in declaration order, and List.of
   * throws on an entry that is still null. The resulting list cannot be modified.
   */
  public static final List<MetricDefinition> ALL = List.of(
      COMMENT_LINES_OF_CODE,
      COMMENT_RATIO,
      LINES_OF_CODE,
      NON_COMMENT_LINES_OF_CODE,
      NUM_FILES,
      TODO_COMMENT_COUNT);
}
