/*
 * Shows one series of an EvolutionData as a chart in a modeless dialog, with a series dropdown
 * above and summary lines below. The constructor fixes the series list and selects the first one,
 * and init() builds the UI through createCenterPanel, which calls build for the first time. build
 * runs again whenever the selection or the Look and Feel changes. Each run disposes the previous
 * chart's Disposable before rendering, so at most one rendered chart is alive at a time.
 */
package stau.metro.ui.charts;

import com.intellij.CommonBundle;
import com.intellij.ide.ui.LafManagerListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.LevelNames;
import stau.metro.i18n.MetroBundle;
import stau.metro.ui.results.EvolutionData;

/**
 * The enlarged evolution chart: the selected series of {@link EvolutionData}
 * over the runs, with a per-series dropdown and a readable summary.
 * Modeless, themed, and rebuilt on a Look &amp; Feel change.
 */
public final class EvolutionDialog extends DialogWrapper {

    private final EvolutionData data;
    private final List<EvolutionData.Series> series;
    private final ComboBox<EvolutionData.Series> selector;
    /**
     * Holder and summary panels are created once and refilled by every build.
     */
    private final JPanel holder = new JPanel(new BorderLayout());
    private final JPanel summary = new JPanel();

    /**
     * Parent Disposable of the chart currently on screen; null until the first build.
     */
    @Nullable
    private Disposable content;

    public EvolutionDialog(@NotNull Project project, @NotNull EvolutionData data) {
        super(project, true, IdeModalityType.MODELESS);
        this.data = data;
        this.series = data.series();
        // With no series the model has no selection, and build then shows the empty message.
        this.selector = new ComboBox<>(new CollectionComboBoxModel<>(
                series, series.isEmpty() ? null : series.get(0)));
        setTitle(MetroBundle.message("evolution.dialog.title",
                data.metric().getDisplayName(), LevelNames.shortName(data.metric().getLevel())));
        setOKButtonText(CommonBundle.getCloseButtonText());
        // The selector must already be assigned here, because init() calls createCenterPanel,
        // which uses it.
        init();

        // The connection is tied to the dialog's Disposable, so the rebuild-on-theme-change
        // subscription ends when the dialog closes.
        ApplicationManager.getApplication().getMessageBus().connect(getDisposable())
                .subscribe(LafManagerListener.TOPIC, lookAndFeel -> build());
    }

    @Override
    protected JComponent createCenterPanel() {
        selector.setRenderer(new SimpleListCellRenderer<>() {
            @Override
            public void customize(@NotNull JList<? extends EvolutionData.Series> list,
                                  EvolutionData.Series value,
                                  int index,
                                  boolean selected,
                                  boolean hasFocus) {
                // A null value, as in an empty model, renders as empty text.
                setText(value == null ? "" : EvolutionSpec.seriesTitle(data, value));
            }
        });
        // Every selection change rebuilds both the chart and the summary.
        selector.addActionListener(e -> build());

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // With a single series the dropdown is not shown, but it still holds the selection that
        // build reads.
        if (series.size() > 1) {
            JBLabel label = new JBLabel(MetroBundle.message("evolution.series.label"));
            label.setLabelFor(selector);
            label.setBorder(JBUI.Borders.emptyRight(6));
            controls.add(label);
            controls.add(selector);
        }
        controls.setBorder(JBUI.Borders.emptyBottom(4));

        summary.setLayout(new BoxLayout(summary, BoxLayout.Y_AXIS));
        summary.setBorder(JBUI.Borders.emptyTop(4));

        // Runs before the panel is assembled; build only fills holder and summary, which already
        // exist as fields.
        build();

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(controls, BorderLayout.NORTH);
        panel.add(holder, BorderLayout.CENTER);
        panel.add(summary, BorderLayout.SOUTH);
        panel.setPreferredSize(JBUI.size(720, 460));
        return panel;
    }

    @Nullable
    EvolutionData.Series selectedSeries() {
        // Returns null when nothing is selected or the selected item is not a Series.
        return selector.getSelectedItem() instanceof EvolutionData.Series current ? current : null;
    }

    @NotNull
    JPanel chartHolder() {
        return holder;
    }

    /** The summary lines under the chart. */
    @NotNull
    List<String> summaryLines() {
        EvolutionData.Series current = selectedSeries();
        // Returns no lines when nothing is selected.
        return current == null ? List.of() : EvolutionSpec.summary(data, current);
    }

    private void build() {
        // Disposing the previous chart first keeps earlier renders from piling up under the
        // dialog.
        if (content != null) {
            Disposer.dispose(content);
        }
        // The new content is a child of the dialog's Disposable, so it is released with the dialog
        // even if no later build runs.
        Disposable newContent = Disposer.newDisposable(getDisposable(), "Stau Metro evolution chart");
        content = newContent;

        holder.removeAll();
        summary.removeAll();

        EvolutionData.Series current = selectedSeries();
        // No selection, or a series without a finite value, gets a message instead of a chart, and
        // the summary stays empty.
        if (current == null || !EvolutionSpec.hasValues(data, current)) {
            holder.add(ChartTab.message(MetroBundle.message("evolution.empty")), BorderLayout.CENTER);
        } else {
            holder.add(PlotRenderer.render(EvolutionSpec.build(data, current), newContent), BorderLayout.CENTER);
            for (String line : summaryLines()) {
                JBLabel label = new JBLabel(line);
                label.setForeground(UIUtil.getContextHelpForeground());
                summary.add(label);
            }
        }
        // Swing needs a revalidate and repaint after removeAll and add before the new children are
        // laid out and shown.
        holder.revalidate();
        holder.repaint();
        summary.revalidate();
        summary.repaint();
    }

    @Override
    public Action @NotNull [] createActions() {
        // Only the OK action is offered, relabelled as Close in the constructor.
        return new Action[]{getOKAction()};
    }

    @Override
    protected @NonNls String getDimensionServiceKey() {
        // Stored under this key, the dialog's size and position are remembered between openings.
        return "StauMetro.EvolutionDialog";
    }
}
