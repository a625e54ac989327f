/*
 * Shows a modeless window that charts one metric of a scan at a time. It takes per-metric
 * ChartData from a ChartSource and turns each available ChartKind into a ChartTab. Each tab's
 * content is built lazily, only when the tab is selected, into a holder panel that stays in the
 * tabbed pane, and it is owned by a per-tab Disposable parented to the dialog. Switching metric,
 * toggling log scale and changing the look and feel all dispose built contents and rebuild the
 * selected tab. Package-private accessors expose state and drive the controls as a user would.
 */
package stau.metro.ui.charts;

import com.intellij.CommonBundle;
import com.intellij.ide.ui.LafManagerListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.i18n.LevelNames;
import stau.metro.i18n.MetroBundle;
import stau.metro.i18n.NumberTexts;
import stau.metro.ui.results.ChartData;
import stau.metro.ui.results.ChartElement;
import stau.metro.ui.results.ChartSource;

/**
 * Non-modal window showing the metric charts of a scan.
 *
 * <p>The window has one tab per available chart kind and a toolbar with a log-scale toggle and,
 * when the source offers more than one metric, a metric selector. Each metric's tabs are cached,
 * so returning to one is instant, and a tab's content is built only once it is selected.
 */
public final class ChartsDialog extends DialogWrapper {

    /**
     * Used only to report a failed chart export.
     */
    private static final Logger LOG = Logger.getInstance(ChartsDialog.class);

    /**
     * A 24-hour clock without seconds, so a time taken at 14:05:37 shows as 14:05.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Supplies the metric list, the initial metric and the data for each metric.
     */
    private final ChartSource source;
    private final Predicate<String> navigator;
    /**
     * Used only to build the shared MapSpans.
     */
    private final Function<String, @Nullable SmartPsiElementPointer<?>> pointers;
    /**
     * Fixed for the dialog's lifetime, so the title keeps this time across metric switches.
     */
    private final LocalTime taken;

    /** The tabs of every metric visited so far, so switching back to one is instant. */
    private final Map<Metric, List<ChartTab>> tabsByMetric = new HashMap<>();
    // Parallel to the tabs; an entry in contents is non-null exactly while its tab is built.
    private final List<Disposable> contents = new ArrayList<>();
    /**
     * One holder per tab, index-aligned with tabs and contents; holders stay in the pane while
     * their content is built and discarded.
     */
    private final List<JPanel> holders = new ArrayList<>();
    private final JBTabbedPane tabbedPane = new JBTabbedPane();
    private final JBLabel context = new JBLabel();
    /**
     * Always created, but added to the layout only when there is more than one metric, which is
     * what isSelectorShown detects through its parent.
     */
    private final ComboBox<Metric> metricSelector;
    private final JBCheckBox logScale =
            new JBCheckBox(MetroBundle.message("charts.scale.log"));
    /**
     * Sits on the left of the button row; its enabled state follows the selected tab's
     * exportable().
     */
    private final Action exportAction = new DialogWrapperAction(MetroBundle.message("charts.export.action")) {
        @Override
        protected void doAction(ActionEvent event) {
            exportChart();
        }
    };

    /**
     * Built lazily from the element names of the first data that needs a map tab, then reused for
     * every metric.
     */
    private @Nullable MapSpans mapSpans;
    /**
     * The metric, data and tabs fields describe the charted metric and are replaced together in
     * showMetric.
     */
    private Metric metric;
    private ChartData data;
    private List<ChartTab> tabs;
    /**
     * True while fillTabs removes and re-adds tabs, so the change events those calls fire do not
     * build or update anything halfway through; fillTabs builds the selected tab itself.
     */
    private boolean switching;

    public ChartsDialog(@NotNull Project project,
                        @NotNull ChartData data,
                        @NotNull Predicate<String> navigator,
                        @NotNull Function<String, @Nullable SmartPsiElementPointer<?>> pointers) {
        this(project, data, navigator, pointers, LocalTime.now());
    }

    /** Takes the time shown in the title explicitly. */
    public ChartsDialog(@NotNull Project project,
                        @NotNull ChartData data,
                        @NotNull Predicate<String> navigator,
                        @NotNull Function<String, @Nullable SmartPsiElementPointer<?>> pointers,
                        @NotNull LocalTime taken) {
        // Wraps a single data set in a ChartSource, so the rest of the dialog has only one code
        // path.
        this(project, ChartSource.of(data), navigator, pointers, taken);
    }

    public ChartsDialog(@NotNull Project project,
                        @NotNull ChartSource source,
                        @NotNull Predicate<String> navigator,
                        @NotNull Function<String, @Nullable SmartPsiElementPointer<?>> pointers) {
        this(project, source, navigator, pointers, LocalTime.now());
    }

    /** Takes the time shown in the title explicitly. */
    public ChartsDialog(@NotNull Project project,
                        @NotNull ChartSource source,
                        @NotNull Predicate<String> navigator,
                        @NotNull Function<String, @Nullable SmartPsiElementPointer<?>> pointers,
                        @NotNull LocalTime taken) {
        // Passes true so the dialog can be a parent of other windows, and makes it modeless so the
        // IDE stays usable while it is open.
        super(project, true, IdeModalityType.MODELESS);
        this.source = source;
        this.navigator = navigator;
        this.pointers = pointers;
        this.taken = taken;

        // These fields must be set before init(), which calls createCenterPanel, and that method
        // fills tabs and reads data for the context line.
        metric = source.initial();
        data = source.data(metric);
        tabs = tabsOf(metric, data);
        // The model starts with the initial metric selected, so no switch fires at construction.
        metricSelector = new ComboBox<>(new CollectionComboBoxModel<>(source.metrics(), metric));
        updateTitle();
        setOKButtonText(CommonBundle.getCloseButtonText());
        // init() builds the centre panel and the button row; the bus connection below is closed
        // when the dialog's disposable is disposed.
        init();
        // The tab panels are built with the current theme's colours, so they are rebuilt when the
        // look and feel changes.
        ApplicationManager.getApplication().getMessageBus().connect(getDisposable())
                .subscribe(LafManagerListener.TOPIC, lookAndFeel -> rebuild());
    }

    /** The tabs for a metric, created on first visit. */
    private List<ChartTab> tabsOf(Metric metric, ChartData data) {
        // The data argument is used only on a first visit; later visits return the cached tabs,
        // which keep the data they were created with.
        return tabsByMetric.computeIfAbsent(metric, ignored -> createTabs(data));
    }

    private List<ChartTab> createTabs(ChartData data) {
        // Tab order follows the order of ChartKind.available, which also decides which kinds
        // appear for this metric and snapshot.
        List<ChartTab> tabs = new ArrayList<>(5);
        for (ChartKind kind : ChartKind.available(data.metric(), data.hasSnapshot())) {
            tabs.add(switch (kind) {
                case DISTRIBUTION -> new DistributionTab(data);
                case CUMULATIVE -> new CumulativeTab(data);
                case CONCENTRATION -> new ConcentrationTab(data, navigator);
                case CHANGES -> new ChangesTab(data, navigator);
                case MAP -> new MapTab(data, navigator, mapSpans(data));
            });
        }
        // The list is copied into an immutable one because it is stored in the cache and indexed
        // in parallel with holders and contents.
        return List.copyOf(tabs);
    }

    /** The element spans, created once and shared across metrics. */
    private MapSpans mapSpans(ChartData data) {
        if (mapSpans == null) {
            mapSpans = new MapSpans(data.elements().stream().map(ChartElement::name).toList(), pointers);
        }
        return mapSpans;
    }

    /** Names the charted metric, its level and the time the data was taken. */
    private void updateTitle() {
        setTitle(MetroBundle.message("charts.dialog.title", data.metric().getDisplayName(),
                LevelNames.shortName(data.metric().getLevel()), TIME.format(taken)));
    }

    private String createContextLine() {
        // For example, with 1200 elements, 3 missing and 2 out of scale, the missing variant is
        // chosen and then wrapped by the out-of-scale message; when missing is 0, the plain
        // message is used.
        String total = NumberTexts.formatCount(data.elements().size());
        int missing = data.missingCount();
        String base = missing == 0 ? MetroBundle.message("charts.context", total)
                : MetroBundle.message("charts.context.missing", total, NumberTexts.formatCount(missing));
        if (data.outOfScale() != 0) {
            base = MetroBundle.message("charts.context.out.of.scale", base, NumberTexts.formatCount(data.outOfScale()));
        }
        return base;
    }

    @Override
    protected JComponent createCenterPanel() {
        // The first fill passes no kind, so ChartKind.initial picks the selection, and the
        // selected tab is built before the listener below exists.
        fillTabs(null);
        tabbedPane.addChangeListener(event -> {
            if (switching) {
                return;
            }
            // Runs on every user selection; building again is skipped when the tab already has
            // content.
            buildSelected();
            updateExportAction();
            updateScaleControl();
        });
        // Set explicitly because the change listener did not exist during the first fill.
        updateExportAction();
        // The tabs read the checkbox through scale() at build time, so toggling it only needs a
        // rebuild of the built scale-sensitive tabs.
        logScale.addActionListener(event -> rebuildScaled());
        updateScaleControl();
        // Summarises the charted elements below the tabs.
        context.setText(createContextLine());
        context.setForeground(UIUtil.getContextHelpForeground());
        context.setBorder(JBUI.Borders.emptyTop(4));

        metricSelector.setRenderer(new SimpleListCellRenderer<Metric>() {
            @Override
            public void customize(@NotNull JList<? extends Metric> list, Metric value, int index,
                                  boolean selected, boolean hasFocus) {
                // The combo box may render a null value, which shows as empty text.
                setText(value == null ? "" : ChartTexts.axisTitle(value));
            }
        });
        metricSelector.addActionListener(event -> {
            // The guard ignores re-selection of the current metric; setSelectedItem fires this
            // listener too, which is how selectMetric works.
            if (metricSelector.getSelectedItem() instanceof Metric selected && !selected.equals(metric)) {
                showMetric(selected);
            }
        });
        JBLabel selectorLabel = new JBLabel(MetroBundle.message("charts.metric.label"));
        selectorLabel.setLabelFor(metricSelector);
        selectorLabel.setBorder(JBUI.Borders.emptyRight(6));

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // The selector is shown only when there is more than one metric to choose from.
        if (source.metrics().size() > 1) {
            controls.add(selectorLabel);
            controls.add(metricSelector);
            logScale.setBorder(JBUI.Borders.emptyLeft(16));
        }
        controls.add(logScale);
        controls.setBorder(JBUI.Borders.emptyBottom(4));

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(controls, BorderLayout.NORTH);
        panel.add(tabbedPane, BorderLayout.CENTER);
        panel.add(context, BorderLayout.SOUTH);
        // JBUI.size scales for the screen's DPI; the dimension service key below persists any size
        // the user sets.
        panel.setPreferredSize(JBUI.size(760, 520));
        return panel;
    }

    /**
     * Replaces the tabs after a metric switch. The selection is carried over by kind rather than
     * position: the tab set changes with the data, so an index may mean a different tab afterwards.
     */
    private void fillTabs(@Nullable ChartKind selectedKind) {
        // The finally block resets the flag even if building a tab throws, so the listener cannot
        // stay muted.
        switching = true;
        try {
        // Only built tabs have a non-null entry to dispose.
        contents.forEach(content -> {
            if (content != null) {
                Disposer.dispose(content);
            }
        });
        contents.clear();
        holders.clear();
        // Because contents is reset to null for every tab, a metric switch reuses the cached
        // ChartTab objects but always rebuilds their panels.
        tabbedPane.removeAll();
        for (ChartTab tab : tabs) {
            JPanel holder = new JPanel(new BorderLayout());
            holders.add(holder);
            contents.add(null);
            tabbedPane.addTab(tab.kind().title(), holder);
        }
        List<ChartKind> kinds = tabs.stream().map(ChartTab::kind).toList();
        // If the previous kind is missing from the new set, for example CHANGES on a metric
        // without a snapshot, the selection falls back to ChartKind.initial.
        tabbedPane.setSelectedIndex(selectedKind != null && kinds.contains(selectedKind)
                ? kinds.indexOf(selectedKind) : kinds.indexOf(ChartKind.initial(kinds)));
        buildSelected();
        } finally {
            switching = false;
        }
    }

    /** Charts another metric of the scan, reusing its tabs when it was seen before. */
    private void showMetric(@NotNull Metric metric) {
        // Read before the tabs are replaced, because selectedChartTab indexes into the current
        // tabs list.
        ChartTab remembered = selectedChartTab();
        this.metric = metric;
        data = source.data(metric);
        tabs = tabsOf(metric, data);
        fillTabs(remembered == null ? null : remembered.kind());
        // The context line, title, export action and scale control all depend on the new data or
        // selection, so they are refreshed after the fill.
        context.setText(createContextLine());
        updateTitle();
        updateExportAction();
        updateScaleControl();
    }

    /**
     * A leaf disposable per panel, so each can drop its listeners while the dialog stays alive.
     * Parented to the dialog's disposable so closing the window disposes whatever is still open.
     */
    private Disposable newTabContent() {
        // Creates the disposable and registers it under the dialog's disposable in one call.
        return Disposer.newDisposable(getDisposable(), "Stau Metro chart tab");
    }

    /** Builds the selected tab once; revisiting it is free. */
    private void buildSelected() {
        int index = tabbedPane.getSelectedIndex();
        // A negative index means no tab is selected, for example in an empty pane.
        if (index >= 0 && contents.get(index) == null) {
            build(index);
        }
    }

    private void build(int index) {
        // The content is recorded before the build, so the tab counts as built and the tab can
        // register its listeners on this disposable.
        Disposable content = newTabContent();
        contents.set(index, content);
        JPanel holder = holders.get(index);
        holder.removeAll();
        // The tab gets the current scale, so a tab built later picks up whatever the checkbox says
        // at that time.
        holder.add(tabs.get(index).build(content, scale()), BorderLayout.CENTER);
        holder.revalidate();
        holder.repaint();
    }

    /** Drops every built tab for a theme change and rebuilds the selected one. */
    private void rebuild() {
        for (int i = 0; i < tabs.size(); i++) {
            // set returns the previous entry, so one call both clears the slot and yields the
            // content to dispose.
            Disposable content = contents.set(i, null);
            if (content != null) {
                Disposer.dispose(content);
                holders.get(i).removeAll();
            }
        }
        // Unselected tabs stay empty until they are selected; tabs of other metrics are rebuilt
        // anyway on the next switch.
        buildSelected();
    }

    private @NotNull ValueScale scale() {
        // Combines the checkbox state with the data, so the effective scale may differ from the
        // checkbox alone.
        return ValueScale.of(logScale.isSelected(), data);
    }

    /** Rebuilds the visited, scale-sensitive tabs at the chosen scale; the rest pick it up later. */
    private void rebuildScaled() {
        for (int i = 0; i < tabs.size(); i++) {
            Disposable content = contents.get(i);
            // Tabs that are unbuilt or scale-insensitive are left alone; the unbuilt ones read the
            // new scale when they are first built.
            if (tabs.get(i).usesValueScale() && content != null) {
                contents.set(i, null);
                Disposer.dispose(content);
                holders.get(i).removeAll();
            }
        }
        buildSelected();
        updateExportAction();
    }

    private void updateScaleControl() {
        ChartTab selected = selectedChartTab();
        boolean applicable = ValueScale.applicable(data);
        // The checkbox keeps its checked state while disabled, so a later scale-sensitive tab
        // still gets log scale.
        logScale.setEnabled(applicable && selected != null && selected.usesValueScale());
        logScale.setToolTipText(MetroBundle.message(applicable
                ? "charts.scale.log.hint" : "charts.scale.log.unavailable"));
    }

    @Override
    public Action @NotNull [] createActions() {
        // Only the OK action is shown, relabelled Close in the constructor.
        return new Action[]{getOKAction()};
    }

    @Override
    protected Action @NotNull [] createLeftSideActions() {
        exportAction.putValue(Action.SHORT_DESCRIPTION, MetroBundle.message("charts.export.hint"));
        return new Action[]{exportAction};
    }

    private @Nullable ChartTab selectedChartTab() {
        int index = tabbedPane.getSelectedIndex();
        // Bounds are checked against tabs, not the pane, so a pane index briefly out of step with
        // tabs yields null instead of an exception.
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    private void updateExportAction() {
        ChartTab selected = selectedChartTab();
        exportAction.setEnabled(selected != null && selected.exportable());
    }

    /** Exports the selected tab's chart to a file the user picks. */
    private void exportChart() {
        ChartTab selected = selectedChartTab();
        // The export uses the current scale, and a null result from the tab means there is nothing
        // to export.
        ChartExport chart = selected == null ? null : selected.export(scale());
        if (chart == null) {
            // The selected tab has nothing to export.
            Messages.showInfoMessage(getContentPanel(), MetroBundle.message("charts.export.not.ready"),
                    MetroBundle.message("charts.export.title"));
            return;
        }
        FileSaverDescriptor descriptor =
                new FileSaverDescriptor(MetroBundle.message("charts.export.title"), MetroBundle.message("charts.export.hint"));
        descriptor.withExtensionFilter(MetroBundle.message("charts.export.files"),
                ChartExport.Format.PNG.extension(), ChartExport.Format.SVG.extension());
        VirtualFileWrapper target = FileChooserFactory.getInstance()
                .createSaveFileDialog(descriptor, getContentPanel())
                .save((Path) null, defaultFileName(selected));
        // A null result means the user cancelled.
        if (target == null) {
            return;
        }
        // The chosen path, given a chart format's extension.
        Path file = Path.of(ChartExport.Format.withExtension(target.getFile().getAbsolutePath()));
        try {
            chart.write(file);
        } catch (IOException exception) {
            LOG.warn("Stau Metro could not export the chart to " + file, exception);
            // When the exception has no message, its toString is shown instead.
            Messages.showErrorDialog(getContentPanel(),
                    MetroBundle.message("charts.export.failed", file, Objects.toString(exception.getMessage(), exception.toString())),
                    MetroBundle.message("charts.export.title"));
        }
    }

    /** Metric abbreviation and chart kind, reduced to safe file-name characters. */
    static @NotNull String defaultFileName(@NotNull ChartData data, @NotNull ChartKind kind) {
        // Lower-casing with Locale.ROOT keeps enum names stable in every locale. For abbreviation
        // LOC and kind CUMULATIVE this gives LOC-cumulative.
        String name = data.metric().getAbbreviation() + "-" + kind.name().toLowerCase(Locale.ROOT);
        // Runs of other characters become one underscore, then a leading underscore or an
        // underscore right before a hyphen is dropped: CC% with MAP gives CC_-map and then CC-map.
        return name.replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("^_|_(?=-)", "");
    }

    private @NotNull String defaultFileName(@NotNull ChartTab tab) {
        return defaultFileName(data, tab.kind());
    }

    @Override
    protected @NonNls String getDimensionServiceKey() {
        // Keys the stored window size and position, so they persist between openings.
        return "StauMetro.ChartsDialog";
    }

    @NotNull List<String> tabTitles() {
        List<String> titles = new ArrayList<>(tabbedPane.getTabCount());
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            titles.add(tabbedPane.getTitleAt(i));
        }
        return titles;
    }

    @NotNull Metric currentMetric() {
        return metric;
    }

    @NotNull List<Metric> selectableMetrics() {
        List<Metric> items = new ArrayList<>(metricSelector.getItemCount());
        for (int i = 0; i < metricSelector.getItemCount(); i++) {
            items.add(metricSelector.getItemAt(i));
        }
        return items;
    }

    /** Drives the selector as a user would, firing the same switching action. */
    void selectMetric(@NotNull Metric metric) {
        metricSelector.setSelectedItem(metric);
    }

    boolean isSelectorShown() {
        // The selector has a parent only when it was added to the controls, which happens only
        // with more than one metric.
        return metricSelector.getParent() != null;
    }

    /** The effective scale, reflecting where the control actually sits. */
    boolean isLogScale() {
        return scale().isLog();
    }

    void setLogScale(boolean selected) {
        // setSelected does not fire the checkbox's action listener, so the rebuild is called
        // explicitly.
        logScale.setSelected(selected);
        rebuildScaled();
    }

    boolean canChooseScale() {
        return logScale.isEnabled();
    }

    boolean canExport() {
        return exportAction.isEnabled();
    }

    void selectTab(int index) {
        tabbedPane.setSelectedIndex(index);
    }

    /** Raw pane index of the selected tab. */
    int selectedTab() {
        return tabbedPane.getSelectedIndex();
    }

    @NotNull String contextLine() {
        return createContextLine();
    }

    /** The panel a tab shows. */
    @NotNull JComponent tabContent(int index) {
        // Throws when the tab is not built, because its holder is empty until then.
        return (JComponent) holders.get(index).getComponent(0);
    }

    boolean isBuilt(int index) {
        return contents.get(index) != null;
    }

    /** Selects a tab and builds it as a user's click would; the change listener does both. */
    void select(int index) {
        // Without a change of index the pane fires no event, so reselecting the current tab builds
        // nothing new.
        tabbedPane.setSelectedIndex(index);
    }
}
