/*
 * Shows how many of the selected metric's run values its effective limits would flag, plus a
 * histogram of those values. show and thresholdsChanged both go through update, which picks one of
 * four states: nothing selected, no run, no values, or counts with a histogram. update then
 * rewrites the count labels and the hole panel. A chart is built at once when a metric is shown,
 * or through the Swing-thread Alarm when limits change. Each chart is owned by histogramLife, a
 * child disposable of the dialog's parent, which is disposed whenever the hole is cleared.
 */
package stau.metro.ui.thresholds;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.Alarm;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;
import org.jetbrains.annotations.TestOnly;

import stau.metro.i18n.MetroBundle;
import stau.metro.i18n.NumberTexts;
import stau.metro.profile.MetricInstance;
import stau.metro.run.MetricsResult;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.ThresholdResolver;
import stau.metro.ui.results.ChartData;
import stau.metro.ui.results.ChartsProvider;

/**
 * The live-preview area of the thresholds dialog: severity counts and a histogram over the selected metric's
 * run values at the effective (in-progress) limits.
 *
 * The histogram is a read of the in-memory run values, a pure function of the limits. It is rebuilt
 * debounced on limit changes, so rapid changes lead to one rebuild instead of recreating a chart per step.
 * Without a chart provider the area stays blank.
 */
final class ThresholdPreview extends JPanel {
    /** ms */
    private static final int REBUILD_DELAY_MILLIS = 150;

    /**
     * Preferred height of the hole while a run exists. The width stays 0 and is left to
     * BorderLayout.
     */
    private static final int HISTOGRAM_HEIGHT = 170;

    /** A small fixed gap when there is no run to show. */
    private static final int NO_RUN_HEIGHT = 40;

    private final @Nullable MetricsResult run;
    private final @Nullable Disposable parent;
    /**
     * Present only when both run and parent are given; without it every rebuild runs at once.
     */
    private final @Nullable Alarm alarm;
    private final JBLabel warningCount = new JBLabel();
    private final JBLabel errorCount = new JBLabel();
    /**
     * Holds one centred text label, one chart, or nothing. clearHole empties it before anything is
     * added.
     */
    private final JPanel hole = new JPanel(new BorderLayout());

    /**
     * Non-null only while the hole holds a chart, and disposed before the hole is reused.
     */
    private @Nullable Disposable histogramLife;
    private @Nullable MetricInstance instance;

    /**
     * Constructs the preview; without run results it explains in its area why nothing is shown.
     *
     * @param run    the last run results (null for none)
     * @param parent the dialog's disposable
     */
    ThresholdPreview(@Nullable MetricsResult run, @Nullable Disposable parent) {
        super(new BorderLayout(0, JBUI.scale(4)));
        this.run = run;
        this.parent = parent;
        // Tying the Alarm to parent drops its requests when the dialog is disposed. SWING_THREAD
        // runs them where the hole may be touched.
        this.alarm = run != null && parent != null ? new Alarm(Alarm.ThreadToUse.SWING_THREAD, parent) : null;

        JPanel counts = new JPanel();
        counts.setLayout(new BoxLayout(counts, BoxLayout.Y_AXIS));
        counts.add(warningCount);
        counts.add(errorCount);
        add(counts, BorderLayout.NORTH);

        // Fixed at construction because run never changes: a short gap for the no-run text, or
        // full height for the histogram.
        hole.setPreferredSize(JBUI.size(0, run == null ? NO_RUN_HEIGHT : HISTOGRAM_HEIGHT));
        add(hole, BorderLayout.CENTER);

        // instance is still null here, so this shows the empty state with the hole hidden.
        update(true);
    }

    /**
     * Shows another metric in this preview.
     *
     * @param instance the shown metric instance, null for none
     */
    void show(@Nullable MetricInstance instance) {
        this.instance = instance;
        // true rebuilds at once, so a newly shown metric never keeps the previous metric's chart
        // during the delay.
        update(true);
    }

    /**
     * Reacts to changed limits; the histogram rebuild is debounced.
     */
    void thresholdsChanged() {
        // Counts are recomputed at once; only the chart rebuild waits for the Alarm.
        update(false);
    }

    private void update(boolean histogramNow) {
        if (instance == null) {
            showCounts(null);
            showText(null);
        } else if (run == null) {
            showCounts(null);
            showText(MetroBundle.message("threshold.preview.no-run"));
        } else {
            // Only the map's values matter here. An empty map means the metric produced nothing in
            // this run.
            Map<String, Double> values = run.getValuesByElement(instance.getMetric());
            if (values.isEmpty()) {
                showCounts(null);
                showText(MetroBundle.message("threshold.preview.no-values"));
            } else {
                // Effective limits are read fresh on every call, so in-progress edits show up in
                // the counts.
                showCounts(ThresholdCounts.of(ThresholdResolver.effectiveLimits(instance), values.values()));
                updateHistogram(histogramNow);
            }
        }
        // Label visibility and hole content may have changed, so the layout is redone.
        revalidate();
        repaint();
    }

    private void updateHistogram(boolean now) {
        // Without a chart provider the hole is emptied and hidden, and only the counts remain.
        if (ChartsProvider.getInstance() == null) {
            clearHole();
            hole.setVisible(false);
        } else if (now || alarm == null) {
            rebuildHistogram();
        } else {
            // Debounce: a new change replaces the pending rebuild.
            alarm.cancelAllRequests();
            alarm.addRequest(this::rebuildHistogram, REBUILD_DELAY_MILLIS);
        }
    }

    private void showCounts(@Nullable ThresholdCounts counts) {
        warningCount.setVisible(counts != null);
        errorCount.setVisible(counts != null);
        if (counts != null) {
            warningCount.setText(counts.hasWarning()
                    ? countText("threshold.preview.count.warning", counts.warning(), counts.total())
                    : MetroBundle.message("threshold.preview.none.warning"));
            errorCount.setText(counts.hasError()
                    ? countText("threshold.preview.count.error", counts.error(), counts.total())
                    : MetroBundle.message("threshold.preview.none.error"));
        }
    }

    private static @Nls String countText(
            @PropertyKey(resourceBundle = "messages.MetroBundle") String key, int matched, int total) {
        // Each count is passed twice, as formatted text and as a raw int, making up message
        // arguments 0 to 3.
        return MetroBundle.message(key,
                NumberTexts.formatCount(matched), NumberTexts.formatCount(total), matched, total);
    }

    private void showText(@Nullable String text) {
        // Clearing first disposes any chart, so a text state never leaves a chart alive. Null text
        // leaves the hole empty and hidden.
        clearHole();
        hole.setVisible(text != null);
        if (text != null) {
            JBLabel label = new JBLabel(text, SwingConstants.CENTER);
            label.setForeground(UIUtil.getContextHelpForeground());
            hole.add(label, BorderLayout.CENTER);
        }
    }

    private void clearHole() {
        if (histogramLife != null) {
            Disposer.dispose(histogramLife);
            histogramLife = null;
        }
        hole.removeAll();
    }

    private void rebuildHistogram() {
        ChartsProvider charts = ChartsProvider.getInstance();
        // The Alarm may fire after the state has changed, so every precondition is checked again.
        // parent is needed to own the new disposable.
        if (instance == null || run == null || parent == null || charts == null) {
            return;
        }
        Map<String, Double> values = run.getValuesByElement(instance.getMetric());
        if (values.isEmpty()) {
            return;
        }
        List<Limit> limits = ThresholdResolver.effectiveLimits(instance);
        // Limits and values are read now, not when the request was queued, so a debounced rebuild
        // uses the latest ones.
        ChartData data = ChartData.ofValues(instance.getMetric(), limits, values);
        // Disposing the old chart before assigning the new disposable keeps at most one chart
        // lifetime alive.
        clearHole();
        this.histogramLife = Disposer.newDisposable(parent, "StauMetro.ThresholdHistogram");
        hole.add(charts.createHistogram(data, histogramLife), BorderLayout.CENTER);
        hole.setVisible(true);
        hole.revalidate();
        hole.repaint();
    }

    @TestOnly
    @Nullable String warningCountText() {
        return warningCount.isVisible() ? warningCount.getText() : null;
    }

    @TestOnly
    @Nullable String errorCountText() {
        return errorCount.isVisible() ? errorCount.getText() : null;
    }

    @TestOnly
    @Nullable String holeText() {
        // Returns text only when the hole is visible, holds no chart, and contains exactly one
        // JBLabel.
        return !hole.isVisible() || histogramLife != null || hole.getComponentCount() != 1
                || !(hole.getComponent(0) instanceof JBLabel label) ? null : label.getText();
    }

    @TestOnly
    void flushHistogram() {
        if (alarm != null) {
            alarm.cancelAllRequests();
        }
        // Runs the pending rebuild at once, but only in the state where update would build a
        // histogram.
        if (instance != null && run != null && !run.getValuesByElement(instance.getMetric()).isEmpty()) {
            updateHistogram(true);
        }
    }

    /** Whether the hole currently shows a chart (not text and not blank). */
    @TestOnly
    boolean isHistogramShown() {
        return histogramLife != null && hole.isVisible();
    }
}
