/*
 * Builds the localized summary strings shown for metric hot spots: per-crossing descriptions,
 * per-group and per-method counts, the report's headline and empty-state lines, and lists of
 * failed or partial metrics. Every public method is a stateless static formatter, and all text
 * comes from MetroBundle keys. Longer sentences are built by nesting, with "summary.joined" gluing
 * two fragments together. Crossing text can gain an acceptance suffix, and report lines can gain
 * resolved and accepted counts, always in that order.
 */
package stau.metro.hotspots;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.baseline.Acceptance;
import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.help.ThresholdTexts;
import stau.metro.i18n.LevelNames;
import stau.metro.i18n.MetricValueFormat;
import stau.metro.i18n.MetroBundle;
import stau.metro.i18n.NumberTexts;
import stau.metro.profile.Side;
import stau.metro.run.MetricsRun;
import stau.metro.thresholds.Severity;

public final class HotSpotTexts {

  private HotSpotTexts() {
  }

  @NotNull
  @Nls
  public static String explanation(@NotNull HotSpot hotSpot) {
    // Fragments are joined pairwise from left to right, so crossings A, B and C give
    // joined(joined(A, B), C). A hot spot with no crossings yields an empty string.
    return hotSpot.crossings().stream()
        .map(crossing -> crossing(hotSpot, crossing))
        .reduce((first, second) -> MetroBundle.message("summary.joined", first, second))
        .orElse("");
  }

  @NotNull
  @Nls
  public static String crossing(@NotNull HotSpot hotSpot, @NotNull Crossing crossing) {
    String text = crossing(crossing);
    // An acceptance can be present while isAccepted is false. In that case the text names the
    // accepted value the crossing now goes past, and no reason is shown.
    Acceptance acceptance = hotSpot.acceptanceOf(crossing);
    if (acceptance == null) {
      return text;
    }
    if (!hotSpot.isAccepted(crossing)) {
      return MetroBundle.message("summary.crossing.over.accepted",
          text, value(crossing.metric(), acceptance.value()));
    }
    // A null reason picks a separate message key, so no empty placeholder ever reaches the text.
    return acceptance.reason() == null
        ? MetroBundle.message("summary.crossing.accepted", text)
        : MetroBundle.message("summary.crossing.accepted.reason", text, acceptance.reason());
  }

  @NotNull
  @Nls
  public static String methods(@NotNull List<HotSpot> methods) {
    String count = methodCount(methods);
    // Only ERROR severities are counted. With zero errors the text is just the method count, with
    // no error clause.
    long errors = methods.stream().filter(method -> method.severity() == Severity.ERROR).count();
    return errors == 0
        ? count
        : MetroBundle.message("summary.joined", count,
            MetroBundle.message("summary.group.errors", NumberTexts.formatCount(errors)));
  }

  @NotNull
  @Nls
  public static String explanation(@NotNull HotSpotGroup group) {
    HotSpot hotSpot = group.hotSpot();
    // A group without its own hot spot is described only by its methods, including their error
    // count.
    if (hotSpot == null) {
      return methods(group.methods());
    }
    String crossings = explanation(hotSpot);
    // When the group has its own hot spot, the method count is appended without an error count.
    return group.methods().isEmpty()
        ? crossings
        : MetroBundle.message("summary.joined", crossings, methodCount(group.methods()));
  }

  @NotNull
  @Nls
  public static String groupName(@NotNull String name, boolean expanded, int methods) {
    return MetroBundle.message(expanded ? "summary.group.expanded" : "summary.group.collapsed",
        name, MetroBundle.message("summary.group.methods", NumberTexts.formatCount(methods)));
  }

  /**
   * Gives the bare "N methods" fragment, which methods and explanation(HotSpotGroup) reuse.
   */
  private static String methodCount(List<HotSpot> methods) {
    return MetroBundle.message("summary.group.methods", NumberTexts.formatCount(methods.size()));
  }

  @NotNull
  @Nls
  public static String crossing(@NotNull Crossing crossing) {
    Metric metric = crossing.metric();
    // Severity picks the error or warning template. The measured value goes through value, so
    // infinities get their own wording, while the limit is formatted by ThresholdTexts.
    return MetroBundle.message(
        crossing.severity() == Severity.ERROR ? "summary.crossing.error" : "summary.crossing.warning",
        metric.getAbbreviation(),
        value(metric, crossing.value()),
        crossing.limit().side().operator(),
        ThresholdTexts.formatLimit(metric, crossing.limit().value()));
  }

  @NotNull
  @Nls
  public static String excess(@NotNull Crossing crossing) {
    double excess = crossing.excess();
    // An infinite excess returns the infinity text with no sign attached.
    if (Double.isInfinite(excess)) {
      return MetroBundle.message("summary.infinity");
    }
    // The sign comes from the limit side, not from the sign of excess, which is why the magnitude
    // is taken with Math.abs.
    String sign = crossing.limit().side() == Side.ABOVE ? "+" : "-";
    return sign + NumberTexts.format(Math.abs(excess), crossing.limit().value() != 0);
  }

  @NotNull
  @Nls
  public static String globalLine(@NotNull HotSpotReport report) {
    String hotSpots = NumberTexts.formatCount(report.hotSpots().size());
    String elements = NumberTexts.formatCount(report.elementCount());
    String errors = NumberTexts.formatCount(report.errorCount());
    String line = MetroBundle.message("summary.global", hotSpots, elements, errors);
    // Here the resolved count is shown whenever a snapshot exists, even if it is zero. noHotSpots
    // differs and also requires resolvedCount > 0.
    return withAccepted(withResolved(line, report, report.hasSnapshot()), report);
  }

  @NotNull
  @Nls
  public static String emptySummary(@NotNull HotSpotReport report) {
    // The checks run in order: thresholds in effect, then none in the profile, then whether
    // recalculation is needed. A report with thresholds always gets noHotSpots, whatever the other
    // flags say.
    if (report.hasThresholds()) {
      return noHotSpots(report);
    }
    if (!report.profileHasThresholds()) {
      return noThresholds(report);
    }
    return report.needsRecalculation() ? notCalculated(report) : notMeasured(report);
  }

  @NotNull
  @Nls
  public static String noHotSpots(@NotNull HotSpotReport report) {
    String elements = NumberTexts.formatCount(report.elementCount());
    String line = MetroBundle.message(
        report.hidesAccepted() ? "summary.no.new.hot.spots" : "summary.no.hot.spots", elements);
    return withAccepted(withResolved(line, report, report.hasSnapshot() && report.resolvedCount() > 0), report);
  }

  /**
   * Adds nothing when no element is accepted. Otherwise the suffix states whether the accepted
   * elements are shown or hidden.
   */
  private static String withAccepted(String line, HotSpotReport report) {
    if (report.acceptedCount() == 0) {
      return line;
    }
    String count = NumberTexts.formatCount(report.acceptedCount());
    return MetroBundle.message("summary.joined", line,
        MetroBundle.message(report.acceptedShown()
            ? "summary.accepted.shown"
            : "summary.accepted.hidden", count));
  }

  @NotNull
  @Nls
  public static String noThresholds(@NotNull HotSpotReport report) {
    // The report is not used, so this text is the same for every report.
    return MetroBundle.message("summary.no.thresholds");
  }

  @NotNull
  @Nls
  public static String notMeasured(@NotNull HotSpotReport report) {
    String elements = NumberTexts.formatCount(report.elementCount());
    return MetroBundle.message("summary.not.measured", elements);
  }

  @NotNull
  @Nls
  public static String notCalculated(@NotNull HotSpotReport report) {
    String elements = NumberTexts.formatCount(report.elementCount());
    return MetroBundle.message("summary.not.calculated", elements);
  }

  private static String withResolved(String line, HotSpotReport report, boolean show) {
    return show
        ? MetroBundle.message("summary.joined", line,
            MetroBundle.message("summary.resolved", NumberTexts.formatCount(report.resolvedCount())))
        : line;
  }

  /**
   * Yields zero to four lines in a fixed order: current failed, current partial, then snapshot
   * failed and snapshot partial. A null snapshot skips the last two.
   */
  @NotNull
  public static List<String> incompleteMetrics(@NotNull MetricsRun run, @Nullable MetricsRun snapshot) {
    List<String> lines = new ArrayList<>(4);
    addNames(lines, "summary.failed.metrics", run.getFailedMetrics());
    addNames(lines, "summary.partial.metrics", run.getPartialMetrics());
    if (snapshot != null) {
      addNames(lines, "summary.snapshot.failed.metrics", snapshot.getFailedMetrics());
      addNames(lines, "summary.snapshot.partial.metrics", snapshot.getPartialMetrics());
    }
    return lines;
  }

  private static void addNames(List<String> lines, String key, Collection<Metric> metrics) {
    if (!metrics.isEmpty()) {
      lines.add(MetroBundle.message(key,
          metrics.stream().map(Metric::getDisplayName).sorted().collect(Collectors.joining(", "))));
    }
  }

  @NotNull
  @Nls
  public static String change(@NotNull Change change) {
    return switch (change) {
      // NONE maps to an empty string, which the caller must handle as "no label".
      case NONE -> "";
      case NEW -> MetroBundle.message("summary.change.new");
      case WORSE -> MetroBundle.message("summary.change.worse");
    };
  }

  @NotNull
  @Nls
  public static String level(@NotNull MetricLevel level) {
    return LevelNames.shortName(level);
  }

  private static String value(Metric metric, double value) {
    // Infinite values are turned into text here because MetricValueFormat only ever receives
    // finite values from this method.
    if (Double.isInfinite(value)) {
      return MetroBundle.message(value > 0 ? "summary.infinity" : "summary.minus.infinity");
    }
    return MetricValueFormat.format(metric, value);
  }
}
