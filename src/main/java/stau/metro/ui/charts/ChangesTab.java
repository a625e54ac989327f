/*
 * Builds the changes view of one chart from a ChangeSummary computed once at construction and
 * shared by the on-screen build, the export and the summary text. build always creates the ranking
 * panel. With thresholds it stacks the zone plot above that panel in a splitter; otherwise the
 * ranking stands alone. export and exportable apply the same hasThresholds test as build, so the
 * exported plot matches the one on screen.
 */
package stau.metro.ui.charts;

import com.intellij.openapi.Disposable;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetroBundle;
import stau.metro.i18n.NumberTexts;
import stau.metro.thresholds.Severity;
import stau.metro.ui.results.ChartData;

/**
 * The changes view: compares the {@code previous} (older) and {@code current} (newer) snapshot.
 *
 * 1. Summary text: element count, added, removed — plus the zone counts of both snapshots when
 *    thresholds exist, otherwise the continuous statistics of both snapshots.
 * 2. <i>Zone plot</i> (only with thresholds): previous vs current zone counts, split above the
 *    ranking.
 * 3. <i>Ranking table</i> of the degrading elements, sorted worst-first: before, after, delta,
 *    zone change.
 */
final class ChangesTab implements ChartTab {

    private final ChartData data;
    private final ChangeSummary summary;
    /**
     * Passed unchanged to the ranking table; this class never calls it itself.
     */
    private final Predicate<String> navigator;

    ChangesTab(@NotNull ChartData data, @NotNull Predicate<String> navigator) {
        this.data = data;
        this.navigator = navigator;
        // Computed eagerly, so build, export and summary all read the same comparison without
        // recomputing it.
        this.summary = ChangeSummary.of(data.elements(), data.direction());
    }

    @Override
    public @NotNull ChartKind kind() {
        return ChartKind.CHANGES;
    }

    @Override
    public @NotNull JComponent build(@NotNull Disposable parent) {
        JComponent ranking = ranking();
        // Without thresholds there is no zone plot, so the ranking fills the whole area below the
        // summary.
        if (!data.hasThresholds()) return ChartTab.withSummary(summary(), ranking);

        // true stacks the two components vertically, and 0.45 gives the zone plot 45% of the
        // height and the ranking the rest.
        OnePixelSplitter split = new OnePixelSplitter(true, 0.45f);
        split.setFirstComponent(PlotRenderer.render(ZoneChangeSpec.build(data, summary), parent));
        split.setSecondComponent(ranking);
        return ChartTab.withSummary(summary(), split);
    }

    @Override
    public boolean exportable() {
        // Only the zone plot, which exists with thresholds, can be exported.
        return data.hasThresholds();
    }

    @Override
    public @Nullable ChartExport export() {
        // Each call builds a fresh spec from the same data and summary, so it matches the
        // displayed plot; without thresholds it returns null, in step with exportable.
        return data.hasThresholds()
                ? ChartExport.plot(ZoneChangeSpec.build(data, summary)) : null;
    }

    /** Summary lines: the key figures of the comparison and the zone diff as sentences. */
    @NotNull List<String> summary() {
        // At most three lines: the key figures, then either the zone diff and the added-zones
        // line, or the statistics line.
        List<String> lines = new ArrayList<>(3);
        lines.add(MetroBundle.message("charts.changes.summary",
                ChartTexts.elements(data.metric().getLevel()),
                NumberTexts.formatCount(summary.total()),
                NumberTexts.formatCount(summary.added()),
                NumberTexts.formatCount(summary.removed())));
        if (data.hasThresholds()) {
            List<String> zones = new ArrayList<>(ZoneCounts.ZONES.size());
            for (Severity zone : ZoneCounts.ZONES) {
                // Equal counts use the plain message, while differing counts use the delta variant
                // with after − before; 3 before and 5 after give 2, formatted with percent off
                // because these are counts.
                int before = summary.before().get(zone), after = summary.after().get(zone);
                zones.add(before == after
                        ? MetroBundle.message("charts.changes.zone",
                        ChartTexts.zone(zone), NumberTexts.formatCount(before),
                        NumberTexts.formatCount(after))
                        : MetroBundle.message("charts.changes.zone.delta",
                        ChartTexts.zone(zone), NumberTexts.formatCount(before),
                        NumberTexts.formatCount(after), NumberTexts.formatDelta(after - before, false)));
            }
            // All per-zone parts are joined into a single line separated by a middle dot.
            lines.add(String.join(" \u00b7 ", zones));
            ZoneCounts added = summary.addedZones();
            // A line appears only when some added rows landed in warning or error; the message
            // takes the error count before the warning count.
            if (added.warning() + added.error() > 0) lines.add(MetroBundle.message(
                    "charts.changes.added.zones", NumberTexts.formatCount(added.error()),
                    NumberTexts.formatCount(added.warning())));
        } else if (summary.statsBefore() != null && summary.statsAfter() != null) {
            // Statistics appear only without thresholds and only when both snapshots have at least
            // one value, because Stats.of returns null for an empty side.
            boolean percent = data.isRatio();
            ChangeSummary.Stats before = summary.statsBefore(), after = summary.statsAfter();
            lines.add(MetroBundle.message("charts.changes.stats",
                    NumberTexts.format(before.mean(), percent), NumberTexts.format(after.mean(), percent),
                    NumberTexts.format(before.median(), percent), NumberTexts.format(after.median(), percent),
                    NumberTexts.format(before.max(), percent), NumberTexts.format(after.max(), percent)));
        }
        return lines;
    }

    private JComponent ranking() {
        // The header and the empty-state text both switch on neutral, because a neutral ranking
        // lists every change rather than only degradations.
        JBLabel label = new JBLabel(MetroBundle.message(summary.neutral()
                ? "charts.changes.changed" : "charts.changes.worse"));
        label.setBorder(JBUI.Borders.empty(4, 8));

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(label, BorderLayout.NORTH);
        // An empty ranking returns early with a message instead of an empty table.
        if (summary.ranking().isEmpty()) {
            panel.add(ChartTab.message(MetroBundle.message(summary.neutral()
                    ? "charts.changes.none.changed" : "charts.changes.none.worse")), BorderLayout.CENTER);
            return panel;
        }

        boolean percent = data.isRatio();
        List<RankingRow> rows = new ArrayList<>(summary.ranking().size());
        // Display names fall back to the raw name when absent, and the raw name stays the row's
        // key.
        Map<String, String> shown = data.shownNames();
        for (ChangeSummary.Row row : summary.ranking()) {
            // The zone change is shown only when both sides have a zone and the zones differ.
            boolean zoneChanged = row.zoneBefore() != row.zoneAfter()
                    && row.zoneBefore() != Severity.NONE && row.zoneAfter() != Severity.NONE;
            // The four cells must stay in the order of the column headers below: before, after,
            // delta, zone. A WARNING-to-ERROR row fills the zone cell, while a NONE-to-ERROR row
            // leaves it empty.
            rows.add(new RankingRow(row.name(), shown.getOrDefault(row.name(), row.name()),
                    row.delta(), row.zoneAfter(), List.of(
                    NumberTexts.format(row.before(), percent),
                    NumberTexts.format(row.after(), percent),
                    NumberTexts.formatDelta(row.delta(), percent),
                    zoneChanged ? ChartTexts.zoneChange(row.zoneBefore(), row.zoneAfter()) : "")));
        }
        RankingTable table = new RankingTable(ChartTexts.elements(data.metric().getLevel()),
                List.of(MetroBundle.message("charts.column.before"),
                        MetroBundle.message("charts.column.after"),
                        MetroBundle.message("charts.column.delta"),
                        MetroBundle.message("charts.column.zone")), rows, navigator);
        // The table sits in a scroll pane, so long rankings scroll within the panel instead of
        // stretching it.
        panel.add(ScrollPaneFactory.createScrollPane(table), BorderLayout.CENTER);
        return panel;
    }
}
