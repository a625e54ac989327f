/*
 * The metric tree of the profile dialog: every metric of the shown profile with a check box that
 * enables it, grouped by quality aspect or by level as the settings say, narrowed by the filter
 * text. A click on a check box toggles the metric, or every metric of a group; the listener hears
 * of each toggle. Prebuilt profiles are read-only. A rebuild keeps the selected metric.
 */
package stau.metro.ui.profile;

import com.intellij.util.ui.UIUtil;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.catalog.AspectSelection;
import stau.metro.catalog.QualityAspect;
import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.i18n.LevelNames;
import stau.metro.profile.MetricInstance;
import stau.metro.profile.MetricsProfile;
import stau.metro.settings.StauMetroConfig;

/** The checkbox tree of a profile's metrics. */
final class MetricTree extends JTree {

    /** Hears of metrics enabled or disabled in the tree. */
    interface ToggleListener {
        /** {@code instance} was enabled or disabled. */
        void metricToggled(@NotNull MetricInstance instance);

        /** Every shown metric of a group was enabled or disabled. */
        void groupToggled();
    }

    private final Supplier<@Nullable MetricsProfile> profile;
    private final ToggleListener listener;
    private final CheckBoxRenderer renderer = new CheckBoxRenderer();
    private String filterText = "";
    /** Whether the groups are aspects; their metrics then name their level too. */
    private boolean byAspect;

    MetricTree(@NotNull Supplier<@Nullable MetricsProfile> profile, @NotNull ToggleListener listener) {
        super(new DefaultTreeModel(new MetricTreeNode(new MetricTreeGroup("", null), true)));
        this.profile = profile;
        this.listener = listener;
        setRootVisible(false);
        setShowsRootHandles(true);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setCellRenderer(renderer);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                TreePath path = getPathForLocation(event.getX(), event.getY());
                Rectangle bounds = path == null ? null : getPathBounds(path);
                if (bounds != null && SwingUtilities.isLeftMouseButton(event)
                        && event.getX() < bounds.x + UIUtil.getCheckBoxTextHorizontalOffset(renderer)) {
                    toggle((MetricTreeNode) path.getLastPathComponent());
                }
            }
        });
        rebuild("", null);
    }

    /**
     * Shows the metrics of the profile that match {@code filterText}, selecting the metric of
     * {@code keepSelected} if it is shown.
     */
    void rebuild(@NotNull String filterText, @Nullable MetricInstance keepSelected) {
        this.filterText = filterText;
        MetricsProfile shown = profile.get();
        List<String> tokens = MetricFilter.tokenize(filterText);
        List<MetricInstance> instances = new ArrayList<>();
        if (shown != null) {
            for (MetricInstance instance : shown.getMetricInstances()) {
                if (MetricFilter.acceptsName(instance.getMetric(), tokens)) {
                    instances.add(instance);
                }
            }
        }
        Collections.sort(instances);

        MetricTreeNode root = new MetricTreeNode(new MetricTreeGroup("", null), true);
        byAspect = StauMetroConfig.getInstance().isGroupMetricsByAspect();
        if (byAspect) {
            Map<QualityAspect, List<MetricInstance>> byAspect = new EnumMap<>(QualityAspect.class);
            List<MetricInstance> uncataloged = new ArrayList<>();
            for (MetricInstance instance : instances) {
                QualityAspect aspect = AspectSelection.aspectOf(instance.getMetric());
                (aspect == null ? uncataloged : byAspect.computeIfAbsent(aspect, a -> new ArrayList<>())).add(instance);
            }
            byAspect.forEach((aspect, members) ->
                    addGroup(root, new MetricTreeGroup(aspect.displayName(), AspectSelection.of(aspect)), members));
            // Metrics without an aspect follow the groups, ungrouped.
            uncataloged.forEach(instance -> root.add(new MetricTreeNode(instance, instance.isEnabled())));
        } else {
            Map<MetricLevel, List<MetricInstance>> byLevel = new EnumMap<>(MetricLevel.class);
            for (MetricInstance instance : instances) {
                byLevel.computeIfAbsent(instance.getMetric().getLevel(), l -> new ArrayList<>()).add(instance);
            }
            byLevel.forEach((level, members) ->
                    addGroup(root, new MetricTreeGroup(LevelNames.longName(level), null), members));
        }
        ((DefaultTreeModel) getModel()).setRoot(root);

        if (!tokens.isEmpty()) {
            expandGroups();
        }
        if (keepSelected != null) {
            select(root, keepSelected.getMetric().getId());
        }
    }

    /** Expands every group. */
    void expandGroups() {
        for (int i = 0; i < root().getChildCount(); i++) {
            expandPath(new TreePath(((MetricTreeNode) root().getChildAt(i)).getPath()));
        }
    }

    /** Collapses every group. */
    void collapseGroups() {
        for (int i = 0; i < root().getChildCount(); i++) {
            collapsePath(new TreePath(((MetricTreeNode) root().getChildAt(i)).getPath()));
        }
    }

    /** Shows the metrics of the profile now supplied, with the same filter and selected metric. */
    void rebindToProfile() {
        TreePath path = getSelectionPath();
        rebuild(filterText, path != null
                && ((MetricTreeNode) path.getLastPathComponent()).getUserObject() instanceof MetricInstance instance
                ? instance : null);
    }

    private @NotNull MetricTreeNode root() {
        return (MetricTreeNode) getModel().getRoot();
    }

    private static void addGroup(MetricTreeNode root, MetricTreeGroup group, List<MetricInstance> members) {
        MetricTreeNode node = new MetricTreeNode(group, members.stream().allMatch(MetricInstance::isEnabled));
        members.forEach(instance -> node.add(new MetricTreeNode(instance, instance.isEnabled())));
        root.add(node);
    }

    private void select(MetricTreeNode node, String metricId) {
        for (int i = 0; i < node.getChildCount(); i++) {
            MetricTreeNode child = (MetricTreeNode) node.getChildAt(i);
            if (child.getUserObject() instanceof MetricInstance instance && instance.getMetric().getId().equals(metricId)) {
                TreePath path = new TreePath(child.getPath());
                setSelectionPath(path);
                scrollPathToVisible(path);
                return;
            }
            select(child, metricId);
        }
    }

    private boolean isEditable(MetricTreeNode node) {
        MetricsProfile shown = profile.get();
        return shown != null && !shown.isPrebuilt() && node != root();
    }

    private void toggle(MetricTreeNode node) {
        if (!isEditable(node)) {
            return;
        }
        boolean enabled = !node.enabled;
        node.enabled = enabled;
        if (node.getUserObject() instanceof MetricInstance instance) {
            instance.setEnabled(enabled);
            if (node.getParent() instanceof MetricTreeNode group && group != root()) {
                group.enabled = Collections.list(group.children()).stream()
                        .allMatch(child -> ((MetricTreeNode) child).enabled);
            }
            repaint();
            listener.metricToggled(instance);
        } else {
            for (int i = 0; i < node.getChildCount(); i++) {
                MetricTreeNode child = (MetricTreeNode) node.getChildAt(i);
                child.enabled = enabled;
                ((MetricInstance) child.getUserObject()).setEnabled(enabled);
            }
            repaint();
            listener.groupToggled();
        }
    }

    /**
     * Draws a node as a check box: a metric as "Name (ABBR)", followed by its level in an aspect
     * group; a group by its label.
     */
    private final class CheckBoxRenderer extends JCheckBox implements TreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            MetricTreeNode node = (MetricTreeNode) value;
            if (node.getUserObject() instanceof MetricInstance instance) {
                Metric metric = instance.getMetric();
                setText(metric.getDisplayName() + " (" + metric.getAbbreviation() + ")"
                        + (byAspect ? " \u00b7 " + LevelNames.longName(metric.getLevel()) : ""));
            } else {
                setText(node.toString());
            }
            setSelected(node.enabled);
            setEnabled(isEditable(node));
            setOpaque(selected);
            setBackground(UIManager.getColor("Tree.selectionBackground"));
            setForeground(selected ? UIManager.getColor("Tree.selectionForeground") : tree.getForeground());
            return this;
        }
    }
}
