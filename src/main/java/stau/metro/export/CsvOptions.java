/*
 * The choices of a CSV export: the field separator, whether the file starts with a UTF-8 byte
 * order mark, and whether metric columns are headed by metric ids rather than metric names.
 */
package stau.metro.export;

import org.jetbrains.annotations.NotNull;

/**
 * How a CSV export is written.
 *
 * @param separator the field separator
 * @param bom       whether the file starts with a UTF-8 byte order mark
 * @param metricIds whether metric columns are headed by metric ids instead of metric names
 */
public record CsvOptions(@NotNull CsvSeparator separator, boolean bom, boolean metricIds) {

  /** Comma-separated, no byte order mark, metric names. */
  public static final CsvOptions DEFAULT = new CsvOptions(CsvSeparator.COMMA, false, false);
}
