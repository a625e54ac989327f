/*
 * Writes a metrics run as one self-contained HTML page: a header with run metadata, a navigation
 * list, an optional summary of threshold breaches, and one table per non-empty metric level. The
 * export method sets the shared writer field, and every other method writes through the line
 * helper, so they only work while an export is in progress. Everything taken from the run, the
 * profile or the message bundle is passed through escape before it goes into the page. The same
 * threshold texts appear in the summary rows and in the tooltips of the table cells, so both views
 * describe a breach the same way.
 */
package stau.metro.export;

import com.intellij.openapi.util.text.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.core.MetricAbbreviationComparator;
import stau.metro.core.MetricLevel;
import stau.metro.hotspots.Crossing;
import stau.metro.hotspots.HotSpot;
import stau.metro.hotspots.HotSpotFinder;
import stau.metro.hotspots.HotSpotGroup;
import stau.metro.hotspots.HotSpotGroups;
import stau.metro.hotspots.HotSpotReport;
import stau.metro.hotspots.HotSpotTexts;
import stau.metro.i18n.LevelNames;
import stau.metro.i18n.MetricValueFormat;
import stau.metro.i18n.MetroBundle;
import stau.metro.i18n.StauLocale;
import stau.metro.profile.MetricInstance;
import stau.metro.profile.MetricsProfile;
import stau.metro.run.ElementNames;
import stau.metro.run.MetricsResult;
import stau.metro.run.MetricsRun;
import stau.metro.run.PluginVersion;
import stau.metro.thresholds.Assessment;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.Severity;
import stau.metro.thresholds.ThresholdResolver;

/**
 * Export des résultats en <strong>HTML autonome</strong> : un seul fichier,
 * sans ressource externe — le {@code Content-Security-Policy}
 * {@code default-src 'none'} n'autorise que le style en ligne.
 *
 * <p>Un résumé des hors-normes, puis un tableau par niveau non vide. Les
 * avertissements et erreurs portent un signe texte en plus de la couleur ;
 * le thème clair/sombre suit {@code prefers-color-scheme}.</p>
 */
@NonNls
public class HtmlExporter implements Exporter {

    /** Signes texte des avertissements/erreurs — jamais la couleur seule. */
    private static final String MARK_WARNING = "\u25B2";
    private static final String MARK_ERROR = "\u2716";
    /** Signe d'une cellule sans valeur. */
    private static final String NO_VALUE_MARK = "\u2013";

    /** Feuille de style intégrée : clair/sombre via prefers-color-scheme. */
    private static final String STYLE = """
        :root { color-scheme: light dark; --bg: #ffffff; --fg: #1b1f23; --muted: #57606a; --line: #d0d7de;
          --head: #f3f5f7; --warn-bg: #fff1b8; --warn-fg: #5c4000; --err-bg: #ffd6d2; --err-fg: #7a0a1c;
          --link: #0550ae; }
        @media (prefers-color-scheme: dark) {
          :root { --bg: #0d1117; --fg: #e6edf3; --muted: #9da7b3; --line: #30363d; --head: #161b22;
            --warn-bg: #4d3d00; --warn-fg: #ffe08a; --err-bg: #5e1b1b; --err-fg: #ffbab4; --link: #79b8ff; } }
        * { box-sizing: border-box; }
        body { margin: 0; padding: 1.5rem; background: var(--bg); color: var(--fg);
          font: 14px/1.45 system-ui, -apple-system, "Segoe UI", Roboto, sans-serif; }
        h1 { margin: 0 0 .75rem; font-size: 1.6rem; }
        h2 { margin: 2rem 0 .5rem; font-size: 1.2rem; }
        a { color: var(--link); }
        dl.meta { display: grid; grid-template-columns: max-content 1fr; gap: .15rem 1rem; margin: 0 0 1rem; }
        dl.meta dt { color: var(--muted); }
        dl.meta dd { margin: 0; overflow-wrap: anywhere; }
        nav ul { display: flex; flex-wrap: wrap; gap: .25rem 1.25rem; margin: 0 0 1rem; padding: 0;
          list-style: none; }
        .legend { color: var(--muted); margin: 0 0 1rem; }
        .scroll { overflow-x: auto; max-width: 100%; }
        table { border-collapse: collapse; }
        caption { text-align: left; }
        th, td { border: 1px solid var(--line); padding: .25rem .6rem; vertical-align: top; }
        thead th { background: var(--head); text-align: left; }
        tbody th { font-weight: normal; text-align: left; overflow-wrap: anywhere; }
        tfoot th, tfoot td { background: var(--head); font-weight: 600; }
        td.num { text-align: right; font-variant-numeric: tabular-nums; white-space: nowrap; }
        thead th.num { text-align: right; }
        td.warning, td.error { font-weight: 600; }
        td.warning { background: var(--warn-bg); color: var(--warn-fg); }
        td.error { background: var(--err-bg); color: var(--err-fg); }
        td.empty { color: var(--muted); }
        th.child { padding-left: 1.75rem; }
        .mark { margin-right: .3em; }
        .sr { position: absolute; width: 1px; height: 1px; margin: -1px; padding: 0; overflow: hidden;
          clip: rect(0 0 0 0); white-space: nowrap; border: 0; }
        @media print { body { padding: 0; } .scroll { overflow: visible; } }
        """;

    private final MetricsRun run;
    private final MetricsProfile profile;
    private final ExportContent content;
    /**
     * Set only for the duration of export and reset to null in its finally block. Any helper that
     * calls line outside an export will fail.
     */
    private PrintWriter out;

    /**
     * Defaults to exporting everything: the summary plus all level tables.
     */
    public HtmlExporter(@NotNull MetricsRun run, @NotNull MetricsProfile profile) {
        this(run, profile, ExportContent.ALL);
    }

    public HtmlExporter(@NotNull MetricsRun run, @NotNull MetricsProfile profile, @NotNull ExportContent content) {
        this.run = run;
        this.profile = profile;
        this.content = content;
    }

    /** Échappement HTML (&, <, > + ", ' pour les attributs). */
    static @NotNull String escape(@Nullable String text) {
        // A null input yields an empty string, so callers can pass optional names without checking
        // them first.
        if (text == null) return "";
        // The 16 extra characters leave room for a few entity expansions before the builder has to
        // grow.
        StringBuilder escaped = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> escaped.append("&amp;");
                case '<' -> escaped.append("&lt;");
                case '>' -> escaped.append("&gt;");
                case '"' -> escaped.append("&quot;");
                case '\'' -> escaped.append("&#39;");
                // The && binds tighter than the ||, so this reads (control character other than
                // tab, LF or CR) or DEL. For example, U+0007 and U+007F both become U+FFFD, while
                // a tab is kept.
                default -> escaped.append(c < 0x20 && c != '\n' && c != '\t' && c != '\r' || c == 0x7F
                    ? '\uFFFD' : c); // caractères de contrôle (hors \t\n\r) et DEL remplacés par U+FFFD
            }
        }
        return escaped.toString();
    }

    @Override
    public void export(PrintWriter writer) throws IOException {
        // Both required values are checked before the writer is stored or anything is written. A
        // run without a profile name or timestamp fails with a NullPointerException and produces
        // no partial output.
        String profileName = Objects.requireNonNull(run.getProfileName());
        String timestamp = Objects.requireNonNull(run.getTimestamp()).toDisplayString();
        // Every line call below writes here. The finally block clears the field even if writing
        // fails, so the exporter never keeps a stale writer.
        out = writer;
        try {
            // 1. Coque : charset en tête, CSP restrictif, style intégré.
            String language = StauLocale.current().getLanguage();
            String title = MetroBundle.message("html.title");
            line("<!DOCTYPE html>");
            line("<html lang=\"" + escape(language) + "\">");
            line("<head>");
            line("<meta charset=\"utf-8\">");
            // Only inline styles are allowed, so scripts, images, fonts and external stylesheets
            // are all blocked. This is why the stylesheet is embedded and the file has no other
            // resources.
            line("<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; style-src 'unsafe-inline'\">");
            line("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
            line("<meta name=\"color-scheme\" content=\"light dark\">");
            String projectName = run.getProjectName();
            // The project name is optional. Without it, the title is the localised title alone.
            line("<title>" + escape(projectName == null ? title : title + " - " + projectName) + "</title>");
            line("<style>");
            // Printed directly rather than through line, because the text block already ends with
            // its own newline.
            writer.print(STYLE);
            line("</style>");
            line("</head>");
            line("<body>");

            // 2. En-tête.
            header(title, projectName, profileName, timestamp);

            // 3. Navigation + niveaux non vides dans l'ordre canonique ; en « Lignes affichées seules » il n'y a pas de résumé.
            List<MetricLevel> levels = Arrays.stream(MetricLevel.values())
                .filter(level -> content.hasTables() && run.getResults(level).getMetrics().length > 0)
                .toList();
            // Besides the navigation, this call opens the main element, so it must run before the
            // summary and the tables.
            navigation(levels);

            // 4. Résumé des hors-normes.
            if (content != ExportContent.SHOWN_ROWS) {
                summary();
            }

            // 5. Un tableau par niveau.
            for (MetricLevel level : levels) {
                levelTable(level);
            }

            // 6. Fermeture du document.
            line("</main>");
            line("</body>");
            line("</html>");
            writer.flush();
            // Runs after flush, so the check covers everything written, including what was still
            // buffered.
            Exporter.checkWritten(writer);
        } finally {
            // Cleared on success and on failure alike.
            out = null;
        }
    }

    /**
     * Always ends lines with LF instead of println, so the output is the same whatever the
     * platform line separator is.
     */
    private void line(String text) {
        out.print(text);
        out.print('\n');
    }

    private void header(String title, @Nullable String projectName, String profileName, String timestamp) {
        line("<header>");
        line("<h1>" + escape(title) + "</h1>");
        line("<dl class=\"meta\">");
        // The project and scope rows appear only when the run has these values. Profile, date and
        // version rows are always written.
        if (projectName != null) {
            meta("html.header.project", projectName);
        }
        String scopeName = run.getScopeName();
        if (scopeName != null) {
            meta("html.header.scope", scopeName);
        }
        meta("html.header.profile", profileName);
        meta("html.header.date", timestamp);
        meta("html.header.version", PluginVersion.get());
        // The content row is shown only in a restricted mode. Any mode other than ALL and SUMMARY
        // is labelled as shown rows.
        if (content != ExportContent.ALL) {
            meta("html.header.content", MetroBundle.message(
                content == ExportContent.SUMMARY ? "html.content.summary" : "html.content.shown-rows"));
        }
        line("</dl>");
        // The symbols are hidden from screen readers, which read only the words next to them.
        // Sighted readers get both a symbol and a word, not colour alone.
        line("<p class=\"legend\">"
            + escape(MetroBundle.message("html.legend")) + " "
            + "<span class=\"mark\" aria-hidden=\"true\">" + MARK_WARNING + "</span>"
            + escape(MetroBundle.message("summary.severity.warning")) + ", "
            + "<span class=\"mark\" aria-hidden=\"true\">" + MARK_ERROR + "</span>"
            + escape(MetroBundle.message("summary.severity.error")) + "</p>");
        line("</header>");
    }

    /**
     * Escapes both the localised label and the value, because the value may be a user-defined
     * project, scope or profile name.
     */
    private void meta(String key, String value) {
        line("<dt>" + escape(MetroBundle.message(key)) + "</dt><dd>" + escape(value) + "</dd>");
    }

    private void navigation(List<MetricLevel> levels) {
        line("<nav aria-label=\"" + escape(MetroBundle.message("html.nav")) + "\">");
        line("<ul>");
        if (content != ExportContent.SHOWN_ROWS) {
            line("<li><a href=\"#summary\">" + escape(MetroBundle.message("summary.tab")) + "</a></li>");
        }
        for (MetricLevel level : levels) {
            // The fragment must equal the id given to the level heading in levelTable. Both come
            // from anchor, so the two stay in sync.
            line("<li><a href=\"#" + anchor(level) + "\">" + escape(LevelNames.longName(level)) + "</a></li>");
        }
        line("</ul>");
        line("</nav>");
        line("<main>");
    }

    private static String anchor(MetricLevel level) {
        return "level-" + level.exportName().toLowerCase(Locale.ROOT);
    }

    // ---------- Résumé ----------

    private void summary() {
        // Hot spots are recomputed from the run and the profile on every export, not taken from
        // any cached view.
        HotSpotReport report = HotSpotFinder.find(run, null, profile);
        // The id "summary" is the target of the navigation link and also labels both this section
        // and its scroll region.
        line("<section aria-labelledby=\"summary\">");
        line("<h2 id=\"summary\">" + escape(MetroBundle.message("summary.tab")) + "</h2>");
        // With no thresholds configured, or none crossed, the section holds only an explanatory
        // paragraph and no table.
        if (!report.hasThresholds() || report.hotSpots().isEmpty()) {
            line("<p>" + escape(HotSpotTexts.emptySummary(report)) + "</p>");
            line("</section>");
            return;
        }
        line("<p>" + escape(HotSpotTexts.globalLine(report)) + "</p>");
        // tabindex 0 makes the scrollable region focusable, so keyboard users can scroll a table
        // that is wider than the page.
        line("<div class=\"scroll\" role=\"region\" tabindex=\"0\" aria-labelledby=\"summary\">");
        line("<table>");
        line("<thead><tr>"
            + "<th scope=\"col\">" + escape(MetroBundle.message("html.column.severity")) + "</th>"
            + header("summary.column.element") + header("summary.column.category")
            + "<th scope=\"col\" class=\"num\">" + escape(MetroBundle.message("summary.column.excess")) + "</th>"
            + "<th scope=\"col\" class=\"num\">" + escape(MetroBundle.message("summary.column.count")) + "</th>"
            + header("summary.column.explanation") + "</tr></thead>");
        line("<tbody>");
        // Groupe par groupe : la ligne de l'élément, puis ses méthodes hors-normes, indentées.
        for (HotSpotGroup group : HotSpotGroups.group(report.hotSpots(), HotSpotGroups.typesOf(run))) {
            HotSpot hotSpot = group.hotSpot();
            // The group's own hot spot is passed unchanged. When it is null, hotSpotRow leaves the
            // severity, excess and count cells empty but still writes the element row that heads
            // its methods.
            hotSpotRow(group.level(), elementText(group.level(), group.element()), hotSpot, HotSpotTexts.explanation(group), false);
            for (HotSpot method : group.methods()) {
                // Method names are shown relative to the group element and indented through the
                // child class.
                hotSpotRow(method.level(), HotSpotGroups.nameIn(method.element(), group.element()), method, HotSpotTexts.explanation(method), true);
            }
        }
        line("</tbody>");
        line("</table>");
        line("</div>");
        line("</section>");
    }

    /**
     * A static overload for column headers. It is distinct from the instance header method that
     * writes the page header.
     */
    private static String header(String key) {
        return "<th scope=\"col\">" + escape(MetroBundle.message(key)) + "</th>";
    }

    /** Une ligne du résumé : sans hors-normes, cellules d'état vides ; {@code child} indente l'élément. */
    private void hotSpotRow(MetricLevel level, String element, @Nullable HotSpot hotSpot, String explanation, boolean child) {
        StringBuilder row = new StringBuilder("<tr>");
        // An empty cell rather than a mark, so a group row without its own breach does not appear
        // as a warning.
        if (hotSpot == null) {
            row.append("<td></td>");
        } else {
            row.append("<td class=\"").append(cssClass(hotSpot.severity())).append("\">")
                .append(marker(hotSpot.severity(), true)).append("</td>");
        }
        row.append("<th scope=\"row\"").append(child ? " class=\"child\"" : "").append(">").append(escape(element)).append("</th>");
        row.append("<td>").append(escape(HotSpotTexts.level(level))).append("</td>");
        // Reports only the most exceeded limit, while the next cell gives how many limits were
        // crossed.
        row.append("<td class=\"num\">").append(hotSpot == null ? "" : escape(HotSpotTexts.excess(hotSpot.mostExceeded()))).append("</td>");
        row.append("<td class=\"num\">").append(hotSpot == null ? "" : escape(String.valueOf(hotSpot.count()))).append("</td>");
        row.append("<td>").append(escape(explanation)).append("</td></tr>");
        line(row.toString());
    }

    private String elementText(MetricLevel level, String key) {
        return ElementNames.of(level, run.getResults(level), null, key);
    }

    private static String cssClass(Severity severity) {
        return switch (severity) {
            case ERROR -> "error";
            case WARNING -> "warning";
            // An empty class leaves the cell unstyled. valueCell only reaches this method for
            // problem severities, and marker treats every severity other than ERROR as a warning.
            case NONE, OK -> "";
        };
    }

    /** Signe texte de l'état : suivi du mot s'il est visible, sinon mot lu par le lecteur d'écran seul. */
    private static String marker(Severity severity, boolean visibleWord) {
        boolean error = severity == Severity.ERROR;
        String word = escape(MetroBundle.message(error ? "summary.severity.error" : "summary.severity.warning"));
        return "<span class=\"mark\" aria-hidden=\"true\">" + (error ? MARK_ERROR : MARK_WARNING) + "</span>"
            + (visibleWord ? word : "<span class=\"sr\">" + word + ": </span>");
    }

    // ---------- Tableaux par niveau ----------

    private void levelTable(MetricLevel level) {
        MetricsResult results = run.getResults(level);
        // Sorts a copy, so the order of the results' own metric array is not changed.
        Metric[] metrics = results.getMetrics().clone();
        // Metrics that share an abbreviation are ordered by id, so the column order is
        // deterministic.
        Arrays.sort(metrics, new MetricAbbreviationComparator().thenComparing(Metric::getId));
        // Index-aligned with metrics. Limits are resolved once per column rather than once per
        // cell.
        List<List<Limit>> limits = Arrays.stream(metrics).map(this::limitsOf).toList();
        String id = anchor(level);

        StringBuilder head = new StringBuilder("<thead><tr>");
        head.append("<th scope=\"col\">").append(escape(MetroBundle.message("summary.column.element"))).append("</th>");
        for (Metric metric : metrics) {
            // The abbreviation is the visible header, and the full display name appears as its
            // tooltip.
            head.append("<th scope=\"col\" class=\"num\" title=\"").append(escape(metric.getDisplayName())).append("\">")
                .append(escape(metric.getAbbreviation())).append("</th>");
        }
        head.append("</tr></thead>");

        line("<section aria-labelledby=\"" + id + "\">");
        line("<h2 id=\"" + id + "\">" + escape(LevelNames.longName(level)) + "</h2>");
        line("<div class=\"scroll\" role=\"region\" tabindex=\"0\" aria-labelledby=\"" + id + "\">");
        line("<table>");
        line(head.toString());
        line("<tbody>");
        // Tri naturel sur le libellé affiché.
        Map<String, String> names = new HashMap<>();
        for (String key : results.getMeasuredObjects()) {
            names.put(key, elementText(level, key));
        }
        List<String> keys = Arrays.stream(results.getMeasuredObjects())
            .sorted(Comparator.comparing(names::get, StringUtil::naturalCompare))
            .toList();
        for (String key : keys) {
            StringBuilder row = new StringBuilder("<tr><th scope=\"row\">").append(escape(names.get(key))).append("</th>");
            for (int i = 0; i < metrics.length; i++) {
                // The metric and its limits share the index i, so the cell is assessed against its
                // own column's thresholds.
                row.append(valueCell(metrics[i], limits.get(i), results.getValueForMetric(metrics[i], key)));
            }
            line(row.append("</tr>").toString());
        }
        line("</tbody>");
        // The footer is written after the body but still inside the table, so totals and means
        // line up with the metric columns.
        footer(results, metrics);
        line("</table>");
        line("</div>");
        line("</section>");
    }

    /** Seuils effectifs de la métrique dans le profil ; liste vide si le profil ne la contient pas. */
    private List<Limit> limitsOf(Metric metric) {
        MetricInstance instance = profile.getMetricInstance(metric);
        // A metric that is not in the profile gets no limits, and its cells are assessed against
        // an empty list.
        return instance == null ? List.of() : ThresholdResolver.effectiveLimits(instance);
    }

    private static String valueCell(Metric metric, List<Limit> limits, @Nullable Double value) {
        // A missing value shows a dash that screen readers skip, followed by visually hidden text
        // that they read instead.
        if (value == null) {
            return "<td class=\"num empty\"><span aria-hidden=\"true\">" + NO_VALUE_MARK + "</span>"
                + "<span class=\"sr\">" + escape(MetroBundle.message("html.no.value")) + "</span></td>";
        }
        String text = escape(MetricValueFormat.format(metric, value));
        Assessment assessment = ThresholdResolver.assess(limits, value);
        // Values that do not cross a problem threshold get no mark, no tooltip and no colour.
        if (!assessment.severity().isProblem()) {
            return "<td class=\"num\">" + text + "</td>";
        }
        // A problem assessment must name the limit it crossed. If it does not, this fails here
        // instead of producing an empty tooltip.
        Limit crossed = Objects.requireNonNull(assessment.crossed());
        // The crossing is built the same way as in the summary, so the tooltip text matches the
        // summary's wording.
        Crossing crossing = new Crossing(metric, value, crossed, assessment.severity(),
            Crossing.excess(value, crossed));
        // Le title reprend le texte de dépassement du résumé (HotSpotTexts).
        return "<td class=\"num " + cssClass(assessment.severity()) + "\" title=\""
            + escape(HotSpotTexts.crossing(crossing)) + "\">" + marker(assessment.severity(), false) + text + "</td>";
    }

    private void footer(MetricsResult results, Metric[] metrics) {
        // The footer is left out entirely when no metric has a total or a mean. If any metric has
        // one, the whole row is written.
        boolean hasTotal = Arrays.stream(metrics).anyMatch(metric -> results.getTotalForMetric(metric) != null);
        boolean hasAverage = Arrays.stream(metrics).anyMatch(metric -> results.getAverageForMetric(metric) != null);
        if (!hasTotal && !hasAverage) {
            return;
        }
        line("<tfoot>");
        if (hasTotal) {
            // Totals are formatted with the average flag set to false and means with it set to
            // true, so MetricValueFormat can format the two kinds of value differently.
            summaryRow("ui.table.row-total", metrics, metric -> results.getTotalForMetric(metric), false);
        }
        if (hasAverage) {
            summaryRow("ui.table.row-mean", metrics, metric -> results.getAverageForMetric(metric), true);
        }
        line("</tfoot>");
    }

    private void summaryRow(String nameKey, Metric[] metrics, Function<Metric, @Nullable Double> value, boolean average) {
        StringBuilder row = new StringBuilder("<tr><th scope=\"row\">").append(escape(MetroBundle.message(nameKey))).append("</th>");
        for (Metric metric : metrics) {
            Double v = value.apply(metric);
            // A missing total or mean leaves the cell empty, with no dash, unlike missing values
            // in the table body.
            row.append("<td class=\"num\">").append(v == null ? "" : escape(MetricValueFormat.format(metric, v, average))).append("</td>");
        }
        line(row.append("</tr>").toString());
    }
}
