/*
 * Renders metric documentation as HTML strings for tooltips, the explanation page and profile
 * descriptions, plus plain text for search. Names, labels, fact values and computed threshold
 * texts are escaped. Concept prose, language notes and profile bundle entries go in raw because
 * they already carry markup. Every method looks up the metric's concept in the catalog and
 * degrades without one. The tooltip then drops the aspect and the explanation hint, the
 * explanation shows a fallback sentence, and the search text is empty.
 */
package stau.metro.help;

import com.intellij.openapi.util.text.StringUtil;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.catalog.MetricCatalog;
import stau.metro.catalog.MetricConcept;
import stau.metro.catalog.MetricTypeTexts;
import stau.metro.catalog.Reference;
import stau.metro.core.LanguageSupport;
import stau.metro.core.Metric;
import stau.metro.i18n.LevelNames;
import stau.metro.i18n.MetricHelpBundle;
import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricInstance;
import stau.metro.profile.MetricsProfile;
import stau.metro.profile.MetricsProfileRepository;

/**
 * Builds the HTML bodies of the documentation surface. The texts it shows come
 * from the message bundles.
 */
public final class MetricHelpRenderer {

  private MetricHelpRenderer() {
  }

  /** Short tooltip for a metric: name, aspect, summary and effective thresholds. */
  @NotNull
  @Nls
  public static String headerTooltip(@NotNull MetricInstance instance) {
    // The first line reads like "<b>Name</b> (ABBR)"; the aspect is appended to it only when a
    // concept exists.
    Metric metric = instance.getMetric();
    StringBuilder html = new StringBuilder("<html><b>")
            .append(escape(metric.getDisplayName())).append("</b> (")
            .append(escape(metric.getAbbreviation())).append(')');

    MetricConcept concept = MetricCatalog.getInstance().conceptFor(metric);
    if (concept != null) {
      html.append(" \u00b7 ").append(escape(concept.aspect().displayName()));
      appendLine(html, concept.summary());
    }

    // The thresholds in effect for this instance.
    String thresholds = ThresholdTexts.effectiveThresholds(instance);
    // A null result adds no line; otherwise the text is plain and escaped.
    if (thresholds != null) {
      html.append("<br>").append(escape(thresholds));
    }
    // Only point to the explanation when there is one.
    if (concept != null) {
      // The hint embeds the open-action name from MetroBundle into the help bundle's sentence.
      html.append("<br><i>")
              .append(escape(MetricHelpBundle.message("help.tooltip.more",
                      MetroBundle.message("ui.explanation.open-action"))))
              .append("</i>");
    }
    return html.append("</html>").toString();
  }

  /** The full explanation: what it is and when the number becomes trouble. */
  @NotNull
  @Nls
  public static String explanation(@NotNull Metric metric) {
    StringBuilder html = new StringBuilder("<html><body><h2>")
            .append(escape(metric.getDisplayName()))
            .append(" (").append(escape(metric.getAbbreviation())).append(")</h2><p>");

    MetricConcept concept = MetricCatalog.getInstance().conceptFor(metric);
    if (concept != null) {
      // The aspect needs a concept; the element level and type facts are always shown.
      appendFact(html, "help.aspect", concept.aspect().displayName());
    }
    appendFact(html, "help.element", LevelNames.shortName(metric.getLevel()));
    appendFact(html, "help.type", MetricTypeTexts.description(metric));
    html.append("</p>");

    // Without a concept, the page ends after the facts paragraph with the fallback sentence and no
    // sections.
    if (concept == null) {
      html.append("<p>").append(escape(MetricHelpBundle.message("help.no.description")))
              .append("</p>");
      return html.append("</body></html>").toString();
    }

    // The summary is bundle HTML and is inserted raw, in italics.
    if (concept.summary() != null) {
      html.append("<p><i>").append(concept.summary()).append("</i></p>");
    }
    // appendSection skips null bodies, so missing parts leave no empty heading. The order is
    // fixed: what, language notes, why, interpretation, thresholds, other levels, references.
    appendSection(html, "help.section.what", concept.description());
    appendLanguageNotes(html, metric);
    appendSection(html, "help.section.why", concept.purpose());
    appendSection(html, "help.section.interpret", concept.interpretation());
    // The limits are formatted through formatLimit for this metric. The result is plain text, so
    // it is escaped, unlike the other section bodies.
    String thresholds = ThresholdTexts.directionAndThresholds(metric, concept,
            value -> ThresholdTexts.formatLimit(metric, value));
    appendSection(html, "help.section.thresholds", thresholds == null ? null : escape(thresholds));

    // The other levels under which the same measurement is available.
    List<String> otherLevels = otherLevels(metric, concept);
    // The section appears only when the concept has a measurement on at least one other level.
    if (!otherLevels.isEmpty()) {
      appendSection(html, "help.section.available", escape(String.join(", ", otherLevels)));
    }

    if (!concept.references().isEmpty()) {
      html.append("<h3>").append(escape(MetricHelpBundle.message("help.section.references")))
              .append("</h3><ul>");
      for (Reference reference : concept.references()) {
        // Both the link target and its title pass through the same entity escaping as other plain
        // text.
        html.append("<li><a href=\"").append(escape(reference.url())).append("\">")
                .append(escape(reference.title())).append("</a></li>");
      }
      html.append("</ul>");
    }
    return html.append("</body></html>").toString();
  }

  /**
   * Description of a prebuilt profile from its {@code profile.<id>.*} entries, or
   * an empty string when there is none.
   */
  @NotNull
  @Nls
  public static String profileDescription(@NotNull MetricsProfile profile) {
    // Only prebuilt profiles have an id, so any other profile gets an empty description.
    String id = profile.getPrebuiltId();
    if (id == null) {
      return "";
    }
    // find returns null for a missing key instead of a placeholder, which lets a missing
    // description mean "no description".
    String description = MetricHelpBundle.find("profile." + id + ".description");
    if (description == null) {
      return "";
    }
    // The stored strings are HTML of their own and are appended unescaped.
    StringBuilder html = new StringBuilder("<html>").append(description);
    String when = MetricHelpBundle.find("profile." + id + ".when");
    if (when != null) {
      // Adds a bold "label:" line followed by the raw "when" text.
      html.append("<br><b>").append(escape(MetricHelpBundle.message("help.profile.when")))
              .append(":</b> ").append(when);
    }
    return html.append("</html>").toString();
  }

  /**
   * The prose as plain text, for substring search: stripping tags keeps markup
   * out of the matches.
   */
  @NotNull
  public static String searchableText(@NotNull Metric metric) {
    MetricConcept concept = MetricCatalog.getInstance().conceptFor(metric);
    if (concept == null) {
      return "";
    }
    // A null summary or description becomes an empty string, so the text still joins cleanly with
    // single spaces.
    String text = String.join(" ", concept.aspect().displayName(),
            Objects.requireNonNullElse(concept.summary(), ""),
            Objects.requireNonNullElse(concept.description(), ""));
    // Tags are stripped before entities are unescaped. Escaped text such as "&lt;b&gt;" therefore
    // survives as "<b>" instead of being removed as a tag.
    return StringUtil.unescapeXmlEntities(StringUtil.stripHtml(text, false));
  }

  private static List<String> otherLevels(Metric metric, MetricConcept concept) {
    MetricsProfileRepository repository = MetricsProfileRepository.getInstance();
    // Collects the levels of the concept's other metrics, skipping ids the repository does not
    // know and the metric's own level. Duplicates are removed before the levels are sorted by
    // their natural order. For example, siblings on method and method levels, viewed from a class
    // metric, yield one method entry.
    return concept.metricIds().stream()
            .filter(id -> !id.equals(metric.getId()))
            .map(repository::getMetric)
            .filter(Objects::nonNull)
            .map(Metric::getLevel)
            .filter(level -> level != metric.getLevel())
            .distinct()
            .sorted()
            .map(LevelNames::shortName)
            .toList();
  }

  private static void appendLanguageNotes(StringBuilder html, Metric metric) {
    // Each registered language support may add a note; notes go in raw, in extension order.
    for (LanguageSupport support : LanguageSupport.EXTENSION_POINT_NAME.getExtensionList()) {
      String note = support.helpNote(metric);
      if (note != null) {
        html.append("<p>").append(note).append("</p>");
      }
    }
  }

  /**
   * The text is bundle HTML and is appended unescaped after a line break; null adds nothing.
   */
  private static void appendLine(StringBuilder html, @Nullable String bundleText) {
    if (bundleText != null) {
      html.append("<br>").append(bundleText);
    }
  }

  private static void appendFact(StringBuilder html, @NonNls String labelKey, String value) {
    // The label and the value are both escaped, so fact values are always treated as plain text.
    html.append("<b>").append(escape(MetricHelpBundle.message(labelKey)))
            .append(":</b> ").append(escape(value)).append("<br>");
  }

  private static void appendSection(StringBuilder html, @NonNls String titleKey, @Nullable String bundleText) {
    if (bundleText == null) {
      return;
    }
    // The title is escaped, but the body is inserted as given; callers escape plain-text bodies
    // themselves.
    html.append("<h3>").append(escape(MetricHelpBundle.message(titleKey)))
            .append("</h3><p>").append(bundleText).append("</p>");
  }

  private static String escape(String text) {
    // Used for every value that is plain text rather than bundle HTML.
    return StringUtil.escapeXmlEntities(text);
  }
}
