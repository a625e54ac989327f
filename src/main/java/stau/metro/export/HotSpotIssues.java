/*
 * Turns the run's hot spots into findings for export. `of` runs the hot-spot finder, asks the
 * locator where each hot spot's element sits, and makes one issue per crossing. While doing so it
 * keeps, per metric, the worst severity seen; these become rules with English texts, sorted by id.
 * The constructor then indexes each rule's position by metric, so callers can resolve an issue to
 * its rule with `ruleOf` or `ruleIndexOf` and phrase it with `message`.
 */
package stau.metro.export;

import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import stau.metro.catalog.MetricCatalog;
import stau.metro.catalog.MetricConcept;
import stau.metro.core.Aggregation;
import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.hotspots.Crossing;
import stau.metro.hotspots.HotSpot;
import stau.metro.hotspots.HotSpotFinder;
import stau.metro.i18n.MetricHelpBundle;
import stau.metro.i18n.MetricNamesBundle;
import stau.metro.profile.MetricsProfile;
import stau.metro.profile.Side;
import stau.metro.run.MetricsRun;
import stau.metro.thresholds.Severity;

/**
 * The hot-spot crossings as findings for the issuing formats: one issue per crossing, located at
 * the element's source, and one rule per crossed metric. An issue's severity is the crossing's
 * severity. Metric names and descriptions are taken in English. Hot spots whose element cannot
 * be located get no issues and are only counted.
 */
final class HotSpotIssues {

  /** The tool's name. */
  static final @NonNls String TOOL_NAME = "Stau Metro";

  /** A URI identifying the tool. */
  static final @NonNls String TOOL_URI = "https://analyzer.example";

  private final List<Issue> issues;
  private final List<Rule> rules;
  private final int unlocated;


  private HotSpotIssues(List<Issue> issues, List<Rule> rules, int unlocated) {
    this.issues = issues;
    this.rules = rules;
    this.unlocated = unlocated;
    // `ruleIndex` is declared further down, but field initializers run before the constructor
    // body, so the map already exists here. Each metric occurs once in `rules`, so every key gets
    // exactly one position.
    for (int i = 0; i < rules.size(); i++) ruleIndex.put(rules.get(i).metric(), i);
  }

  /**
   * Lift the located crossings of the run's hot spots out into issues, with one rule per crossed
   * metric, sorted by id. Hot spots the locator cannot place are only counted.
   */
  static @NotNull HotSpotIssues of(@NotNull MetricsRun run, @NotNull MetricsProfile profile,
                                   @NotNull SourceLocator locator) {
    List<Issue> issues = new ArrayList<>();
    // Holds one entry per crossed metric; the later sort by id, not this insertion order, decides
    // rule positions.
    Map<Metric, Severity> worst = new LinkedHashMap<>();
    int unlocated = 0;

    for (HotSpot hotSpot : HotSpotFinder.find(run, null, profile).hotSpots()) {
      SourceLocation location = locator.locate(hotSpot.level(), hotSpot.element());
      // Counts hot spots, not crossings: an unplaceable hot spot with three crossings adds one.
      if (location == null) {
        unlocated++;
        continue;
      }
      for (Crossing crossing : hotSpot.crossings()) {
        issues.add(new Issue(hotSpot.level(), hotSpot.element(), crossing, location));
        // A later severity replaces the stored one only when it compares strictly greater; on a
        // tie the first one stays.
        worst.merge(crossing.metric(), crossing.severity(),
                    (a, b) -> a.compareTo(b) >= 0 ? a : b);
      }
    }

    // Every issue's metric was merged into `worst` above, so each issue built here has a rule and
    // `ruleIndexOf` cannot throw for it.
    List<Rule> rules = worst.entrySet().stream()
      .map(e -> rule(e.getKey(), e.getValue()))
      .sorted(Comparator.comparing(Rule::id))
      .toList();
    // The rule list from `toList` and the copied issue list are both unmodifiable, so the getters
    // can hand them out directly.
    return new HotSpotIssues(List.copyOf(issues), rules, unlocated);
  }

  /**
   * One located crossing. The metric and the severity are {@linkplain Crossing#metric() read from
   * the crossing}.
   */
  record Issue(@NotNull MetricLevel level, @NotNull String element,
               @NotNull Crossing crossing, @NotNull SourceLocation location) {

    @NotNull Metric metric() { return crossing.metric(); }

    @NotNull Severity severity() { return crossing.severity(); }
  }

  /** One crossed metric, with the worst severity any of its crossings reached. */
  record Rule(@NotNull Metric metric,
              @NonNls @NotNull String name,
              @NonNls @NotNull String abbreviation,
              @NonNls @NotNull String description,
              @NotNull Severity worst) {

    /** The rule's identifier: the metric's id. */
    @NonNls @NotNull String id() {return metric.getId();}
  }

  /** Builds the rule for a metric from its English texts. */
  private static Rule rule(Metric metric, Severity worst) {
    // The name is looked up once and passed on, so the description's fallback is the same text as
    // the rule's name.
    String name = englishName(metric);
    return new Rule(metric, name, englishAbbreviation(metric), englishDescription(metric, name), worst);
  }

  /**
   * The metric's English display name, falling back to the metric's own display name when the
   * bundle has none.
   */
  @NonNls
  static @NotNull String englishName(@NotNull Metric metric) {
    // Keys are the metric id plus a suffix, e.g. id "X" reads "X.name"; a missing entry yields
    // null here and triggers the fallback.
    String english = MetricNamesBundle.english(metric.getId() + ".name");
    return english != null ? english : metric.getDisplayName();
  }

  private static String englishAbbreviation(Metric metric) {
    String english = MetricNamesBundle.english(metric.getId() + ".abbreviation");
    return english != null ? english : metric.getAbbreviation();
  }

  /**
   * The English summary of the metric's concept as plain text. Falls back to the name when there
   * is no concept or no non-blank summary.
   */
  private static String englishDescription(Metric metric, String name) {
    MetricConcept concept = MetricCatalog.getInstance().conceptFor(metric.getId());
    // Without a concept there is no summary to look up, so `summary` stays null and the name is
    // used.
    String summary = concept == null ? null : MetricHelpBundle.find(concept.textKey("summary"), Locale.ENGLISH);
    return summary != null && !summary.isBlank() ? plainText(summary) : name;
  }

  /** HTML bundle text as plain text: tags removed, entities unescaped, trimmed. */
  @NonNls
  static @NotNull String plainText(@NotNull String html) {
    // Tags are removed before entities are unescaped, so an escaped "&lt;b&gt;" survives as the
    // literal text "<b>" instead of being stripped.
    return StringUtil.unescapeXmlEntities(StringUtil.removeHtmlTags(html, false)).trim();
  }

  /**
   * The issue's message, phrased against the limit it crossed. Ratio metrics show the value and
   * the threshold as percentages.
   */
  @NonNls
  static @NotNull String message(@NotNull Issue issue, @NotNull Rule rule) {
    Crossing crossing = issue.crossing();
    // For ratio metrics both the value and the limit are shown as percentages. Otherwise the value
    // uses the metric's own formatting and the limit a plain decimal.
    boolean ratio = crossing.metric().getAggregation() == Aggregation.RATIO;
    String value = ratio ? ExportNumbers.percent(crossing.value())
                         : ExportNumbers.value(crossing.metric(), crossing.value());
    String limit = ratio ? ExportNumbers.percent(crossing.limit().value())
                         : ExportNumbers.decimal(crossing.limit().value());
    // Any side other than ABOVE reads "below", and any severity other than ERROR reads "warning".
    // A typical result looks like "Foo: Name (N) is 12, above the warning threshold of 10."
    String side = crossing.limit().side() == Side.ABOVE ? "above" : "below";
    String level = crossing.severity() == Severity.ERROR ? "error" : "warning";
    return issue.element() + ": " + rule.name() + " (" + rule.abbreviation() + ") is " + value
        + ", " + side + " the " + level + " threshold of " + limit + ".";
  }

  @NotNull List<Issue> issues() { return issues; }

  @NotNull List<Rule> rules() {
    return rules;
  }

  /** Hot spots whose element the locator could not place; they carry no issues. */
  int unlocated() {return unlocated;}

  /** The position of each rule in {@link #rules()}, by metric. */
  private final Map<Metric, Integer> ruleIndex = new HashMap<>();

  @NotNull Rule ruleOf(@NotNull Issue issue) {return rules.get(ruleIndexOf(issue));}

  /** The position of the issue's rule in {@link #rules()}. */
  int ruleIndexOf(@NotNull Issue issue) {
    Integer index = ruleIndex.get(issue.metric());
    // This only happens for an issue whose metric has no rule here, such as one taken from another
    // `HotSpotIssues`.
    if (index == null) throw new IllegalArgumentException("No rule for " + issue.metric().getId());
    return index;
  }
}
