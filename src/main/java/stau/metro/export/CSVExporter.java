/*
 * Writes a run's result as CSV (RFC 4180: records end in CRLF, a field holding the separator, a
 * quote or a line break is quoted, quotes doubled). The tables come one per level that has
 * metrics, in MetricLevel order, separated by an empty line: a header record naming the level and
 * its metrics, by name or by id, then one record per measured element with a value per metric,
 * empty where there is none. The summary is one table of the hot spots, with the columns of the
 * summary table of the HTML export. An optional byte order mark lets spreadsheets detect UTF-8.
 */
package stau.metro.export;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.hotspots.HotSpot;
import stau.metro.hotspots.HotSpotFinder;
import stau.metro.hotspots.HotSpotTexts;
import stau.metro.i18n.LevelNames;
import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricsProfile;
import stau.metro.run.ElementNames;
import stau.metro.run.MetricsResult;
import stau.metro.run.MetricsRun;
import stau.metro.thresholds.Severity;

/**
 * Creates a CSV report of a run's result: the metric values per level, or the hot spots for the
 * Summary.
 */
public class CSVExporter implements Exporter {

  private static final String RECORD_END = "\r\n";

  private final MetricsRun run;
  private final CsvOptions options;
  private final ExportContent content;
  @Nullable private final MetricsProfile profile;

  /**
   * Exports all tables with the default options, which needs no profile.
   */
  public CSVExporter(@NotNull MetricsRun run) {
    this(run, CsvOptions.DEFAULT, ExportContent.ALL, null);
  }

  /** @param profile the profile of the run (needed for the Summary) */
  public CSVExporter(@NotNull MetricsRun run, @NotNull CsvOptions options, @NotNull ExportContent content,
                     @Nullable MetricsProfile profile) {
    this.run = run;
    this.options = options;
    this.content = content;
    this.profile = profile;
    if (content == ExportContent.SUMMARY && profile == null) {
      throw new IllegalArgumentException("The Summary needs the profile of the run");
    }
  }

  @Override
  public void export(@NotNull PrintWriter writer) throws IOException {
    if (options.bom()) {
      writer.print('\uFEFF');
    }
    if (content.hasTables()) {
      tables(writer);
    } else {
      summary(writer);
    }
    writer.flush();
    Exporter.checkWritten(writer);
  }

  private void tables(PrintWriter writer) {
    boolean first = true;
    for (MetricLevel level : MetricLevel.values()) {
      MetricsResult results = run.getResults(level);
      Metric[] metrics = results.getMetrics();
      if (metrics.length == 0) {
        continue;
      }
      if (!first) {
        writer.print(RECORD_END);
      }
      first = false;
      List<String> header = new ArrayList<>();
      // The first column holds the elements and is headed by the level, which names the table.
      header.add(options.metricIds() ? level.exportName() : LevelNames.longName(level));
      for (Metric metric : metrics) {
        header.add(options.metricIds() ? metric.getId() : metric.getDisplayName());
      }
      record(writer, header);
      for (String measured : results.getMeasuredObjects()) {
        List<String> fields = new ArrayList<>();
        fields.add(ElementNames.of(level, results, null, measured));
        for (Metric metric : metrics) {
          Double value = results.getValueForMetric(metric, measured);
          fields.add(value == null ? "" : ExportNumbers.value(metric, value));
        }
        record(writer, fields);
      }
    }
  }

  private void summary(PrintWriter writer) {
    record(writer, List.of(
        MetroBundle.message("html.column.severity"),
        MetroBundle.message("summary.column.element"),
        MetroBundle.message("summary.column.category"),
        MetroBundle.message("summary.column.excess"),
        MetroBundle.message("summary.column.count"),
        MetroBundle.message("summary.column.explanation")));
    for (HotSpot hotSpot : HotSpotFinder.find(run, null, Objects.requireNonNull(profile)).hotSpots()) {
      record(writer, List.of(
          MetroBundle.message(hotSpot.severity() == Severity.ERROR ? "summary.severity.error" : "summary.severity.warning"),
          ElementNames.of(hotSpot.level(), run.getResults(hotSpot.level()), null, hotSpot.element()),
          HotSpotTexts.level(hotSpot.level()),
          HotSpotTexts.excess(hotSpot.mostExceeded()),
          String.valueOf(hotSpot.count()),
          HotSpotTexts.explanation(hotSpot)));
    }
  }

  private void record(PrintWriter writer, List<String> fields) {
    StringBuilder line = new StringBuilder();
    for (int i = 0; i < fields.size(); i++) {
      if (i > 0) {
        line.append(options.separator().character());
      }
      line.append(quoted(fields.get(i)));
    }
    writer.print(line.append(RECORD_END));
  }

  /** The field as written: quoted when it holds the separator, a quote or a line break. */
  private String quoted(String field) {
    boolean plain = field.indexOf(options.separator().character()) < 0 && field.indexOf('"') < 0
        && field.indexOf('\n') < 0 && field.indexOf('\r') < 0;
    return plain ? field : '"' + field.replace("\"", "\"\"") + '"';
  }
}
