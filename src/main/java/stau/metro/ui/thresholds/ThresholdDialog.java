/*
 * Builds the modal dialog for editing every metric's thresholds in a profile. The constructor
 * stores the inputs and calls init, which builds the summary table model, the editor panel and the
 * filter field. Selecting a table row loads that metric into the editor, and typing in the filter
 * rebuilds the visible rows while keeping the selection. The editor reports limit changes through
 * thresholdsChanged, which repaints the whole table. Reset-all and validation are delegated to the
 * same editor, and MetricInstance objects are edited in place, so callers read results back
 * through editedMetrics.
 */
package stau.metro.ui.thresholds;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SearchTextField;
import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricInstance;
import stau.metro.run.MetricsResult;

/**
 * Dialog for editing per-metric thresholds. Top: a filterable summary table
 * of every metric in the profile. Bottom: the editor for the selected metric.
 */
public final class ThresholdDialog extends DialogWrapper {

    /**
     * Passed to DialogWrapper through getDimensionServiceKey so the dialog's size and position are
     * remembered between openings.
     */
    @NonNls
    private static final String DIMENSION_KEY = "StauMetro.ThresholdDialog";

    private final Project project;
    private final String profileName;
    /** The profile's own metrics, shown in the table. */
    private final List<MetricInstance> metrics;
    /**
     * Further instances that are not shown in the table but are returned by
     * {@link #editedMetrics()} and reset by "reset all".
     */
    private final List<MetricInstance> others;
    private final MetricsResult result;

    /**
     * Created in createCenterPanel during init and null before it; the methods below assume init
     * has run.
     */
    private ThresholdTableModel model;
    private ThresholdEditorPanel editor;
    private JBTable table;

    public ThresholdDialog(Project project,
                           String profileName,
                           List<MetricInstance> metrics,
                           MetricsResult result) {
        this(project, profileName, metrics, result, List.of());
    }

    public ThresholdDialog(Project project,
                           String profileName,
                           List<MetricInstance> metrics,
                           MetricsResult result,
                           List<MetricInstance> others) {
        super(project, /*canBeParent=*/ false);
        this.project = project;
        this.profileName = profileName;
        this.metrics = metrics;
        this.others = others;
        this.result = result;
        // Fields are assigned before init because init calls createCenterPanel, which reads
        // metrics and result.
        setTitle(MetroBundle.message("thresholds.for.profile", profileName));
        init();
    }

    /** The metrics the user edited, followed by the other instances. */
    public List<MetricInstance> editedMetrics() {
        // The instances are edited in place, so a fresh list of the same objects reflects every change.
        var copy = new ArrayList<>(metrics);
        copy.addAll(others);
        return copy;
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
        model = new ThresholdTableModel(metrics, result);
        // thresholdsChanged is the callback the editor uses after a limit edit, so the table's
        // counts stay current.
        editor = new ThresholdEditorPanel(this::thresholdsChanged, result, getDisposable());

        table = new JBTable(model);
        // Single-select: the editor is per-metric.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(e -> {
            // Intermediate selection events are skipped so the editor reloads only once per
            // settled selection.
            if (!e.getValueIsAdjusting()) {
                int viewRow = table.getSelectedRow();
                // A negative row means nothing is selected, so the editor gets null and the second
                // argument false.
                editor.setMetricInstance(viewRow < 0 ? null : model.getMetricInstance(viewRow),
                        viewRow >= 0);
            }
        });

        // The filter narrows the metric list as you type.
        filter = new SearchTextField();
        filter.getTextEditor().getAccessibleContext().setAccessibleName(MetroBundle.message("thresholds.filter.accessible"));
        filter.getTextEditor().getEmptyText().setText(MetroBundle.message("thresholds.filter.empty"));
        filter.addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                // Every keystroke re-filters immediately through applyFilter.
                applyFilter(filter.getText());
            }
        });

        JPanel filterRow = new JPanel(new BorderLayout(0, JBUI.scale(4)));
        filterRow.add(filter, BorderLayout.NORTH);
        filterRow.add(ScrollPaneFactory.createScrollPane(table), BorderLayout.CENTER);

        // The editor sits beneath the metric list, full width.
        var panel = new JPanel(new BorderLayout(0, JBUI.scale(8)));
        panel.add(filterRow, BorderLayout.CENTER);
        panel.add(editor, BorderLayout.SOUTH);
        // Sizes are scaled by JBUI so the default size holds on high-DPI screens.
        panel.setPreferredSize(JBUI.size(720, 600));

        // Select the first row automatically when there is one.
        if (model.getRowCount() > 0) {
            // Setting the selection fires the listener above, which loads the first metric into
            // the editor.
            table.setRowSelectionInterval(0, 0);
        }

        return panel;
    }

    /** Applies the filter text, keeping the current selection in view when it survives the filter. */
    void applyFilter(String text) {
        // The selection is read before setFilter because afterwards the same view row may point at
        // a different metric.
        MetricInstance selected = selectedMetric();
        model.setFilter(text);
        // Example: metric X sits in row 3, and the filter leaves it in row 0, so rowOf gives 0 and
        // row 0 is reselected.
        int viewRow = selected == null ? -1 : model.rowOf(selected);
        if (viewRow >= 0) {
            table.setRowSelectionInterval(viewRow, viewRow);
        } else if (model.getRowCount() > 0) {
            table.setRowSelectionInterval(0, 0);
        } else {
            // With no rows left, nothing can be selected, so the editor is cleared explicitly.
            editor.setMetricInstance(null, false);
        }
    }

    /** The metric selected in the (filtered) list, or {@code null} when nothing is selected. */
    private @Nullable MetricInstance selectedMetric() {
        int viewRow = table.getSelectedRow();
        return viewRow < 0 ? null : model.getMetricInstance(viewRow);
    }

    @Override
    protected Action @NotNull [] createLeftSideActions() {
        return new Action[] {
            new AbstractAction(MetroBundle.message("thresholds.reset-all")) {
                @Override public void actionPerformed(ActionEvent e) {
                    confirmAndResetAll();
                }
            }
        };
    }

    boolean confirmAndResetAll() {
        int answer = Messages.showYesNoDialog(project,
            MetroBundle.message("thresholds.reset-all.confirm", profileName),
            MetroBundle.message("thresholds.reset-all.title"),
            MetroBundle.message("thresholds.reset-all.yes"),
            MetroBundle.message("thresholds.reset-all.no"),
            Messages.getQuestionIcon());
        // Declining leaves every threshold untouched and reports false to the caller.
        if (answer != Messages.YES) return false;
        // Resets every metric's thresholds, lets the editor drop values that no longer apply,
        // then repaints the editor and the table.
        var edited = editedMetrics();
        edited.forEach(MetricInstance::resetThresholds);
        // Invalid values are dropped before refresh so the editor never redraws values that no
        // longer apply.
        editor.discardInvalidValues(edited);
        editor.refresh();
        thresholdsChanged();
        return true;
    }

    /** A limit changed: repaint every row of the metric table. */
    private void thresholdsChanged() {
        if (model.getRowCount() > 0) {
            // The guard prevents firing an update for the range 0 to -1 when the filter leaves the
            // table empty.
            model.fireTableRowsUpdated(0, model.getRowCount() - 1);
        }
    }


    @Override
    protected @Nullable ValidationInfo doValidate() {
        // DialogWrapper treats null as valid, so the editor decides whether OK is allowed and
        // which error is shown.
        return editor.validateThresholds();
    }

    @Override
    protected String getDimensionServiceKey() {
        return DIMENSION_KEY;
    }

    /**
     * Test-only accessors that let tests drive the dialog (filter, reset)
     * and inspect its model and editor without touching private fields.
     */
    @TestOnly
    public void filterBy(String text) {
        // Setting the text fires the document listener, so the test exercises the same applyFilter
        // path as typing.
        filter.setText(text);
    }

    @TestOnly
    public boolean resetAll() {
        // Still shows the yes/no confirmation, so a test must answer it for the reset to happen.
        return confirmAndResetAll();
    }

    @TestOnly
    public ThresholdTableModel metricsModel() {
        return model;
    }

    @TestOnly
    ThresholdEditorPanel editor() {
        return editor;
    }

    /**
     * Assigned in createCenterPanel, so filterBy fails if it is called before init.
     */
    private SearchTextField filter;
}
