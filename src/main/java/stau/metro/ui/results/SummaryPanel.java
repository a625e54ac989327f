/*
 * Builds the hot-spot summary view and rebuilds its body on every call to show. show stores the
 * report's hot spots, the precomputed groups and the notices, then fills root with an optional
 * north part (the notices above the global line and the level links) and a centre that holds
 * either the empty-summary message or the HotSpotTable in a scroll pane. The level links filter
 * the table through choose, which regroups the hot spots of one level. chosenLevel survives later
 * show calls as long as that level still has hot spots. Focus held by the message or the table
 * before a rebuild is requested again afterwards, and the package-visible getters report what is
 * currently shown.
 */
package stau.metro.ui.results;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.pom.Navigatable;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.components.ActionLink;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.accessibility.AccessibleValue;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.MetricLevel;
import stau.metro.hotspots.HotSpot;
import stau.metro.hotspots.HotSpotGroup;
import stau.metro.hotspots.HotSpotGroups;
import stau.metro.hotspots.HotSpotReport;
import stau.metro.hotspots.HotSpotTexts;
import stau.metro.i18n.LevelNames;
import stau.metro.i18n.MetroBundle;
import stau.metro.i18n.NumberTexts;

/**
 * The summary of the results: the hot spots grouped by level. Above the list, one line with the
 * global situation and one row of links that narrow the list to the chosen level; levels not in
 * the list do not appear in the row of links. Without a list, a message takes the body.
 */
final class SummaryPanel {

    /**
     * Empty one-pixel border for the message, as wide as the focus line drawn in its place, so the
     * text does not move when focus arrives.
     */
    static final Border MESSAGE_BORDER = JBUI.Borders.empty(1);

    private final JPanel root = new JPanel(new BorderLayout());
    private final JPanel north = new JPanel(new BorderLayout());
    private final JBLabel notice = new JBLabel(AllIcons.General.Warning);
    /**
     * The notices of the last show call; noticeLines reports them only while the notice label is
     * actually in the panel.
     */
    private List<String> notices = List.of();
    private final JBLabel globalLine = new JBLabel();
    private final JPanel top = new JPanel(new BorderLayout());
    /**
     * Links sit 8 scaled pixels apart horizontally, with no vertical gap.
     */
    private final JPanel levelLinks = new JPanel(new FlowLayout(FlowLayout.LEFT, JBUI.scale(8), 0));
    private final LevelLink allLink;
    /**
     * One link per MetricLevel, created once in the constructor in enum order; later calls only
     * hide, show or retitle them.
     */
    private final Map<MetricLevel, LevelLink> links = new EnumMap<>(MetricLevel.class);
    /** The level the list is narrowed to, or null for all levels. */
    @Nullable private MetricLevel chosenLevel = null;
    /**
     * The hot spots of the last report, kept so that choosing a level can regroup them.
     */
    private List<HotSpot> hotSpots = List.of();
    /**
     * The groups as passed to show, used unchanged while no level is chosen.
     */
    private List<HotSpotGroup> grouped = List.of();
    /**
     * Taken from the last report and passed along with every table refresh, including those from
     * choose.
     */
    private boolean snapshot = false;
    private final HotSpotTable hotSpotTable;
    private final JBLabel message = new JBLabel("", SwingConstants.CENTER);

    SummaryPanel(@NotNull BiFunction<MetricLevel, String, @Nullable Supplier<@Nullable Navigatable>> locate,
            @NotNull BiPredicate<MetricLevel, String> showInTable) {
        // Builds the panel without acceptance actions.
        this(locate, showInTable, null);
    }

    SummaryPanel(@NotNull BiFunction<MetricLevel, String, @Nullable Supplier<@Nullable Navigatable>> locate,
            @NotNull BiPredicate<MetricLevel, String> showInTable,
            @Nullable AcceptanceActions acceptances) {
        // locate and showInTable go straight to the table, and acceptances may be null.
        hotSpotTable = new HotSpotTable(locate, showInTable, acceptances);
        message.setForeground(UIUtil.getContextHelpForeground());
        // Made focusable so the keyboard can reach the message when it takes the place of the
        // table.
        message.setFocusable(true);
        message.setBorder(MESSAGE_BORDER);
        // Shows a focus border while the message has the focus.
        message.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(final FocusEvent e) {
                message.setBorder(JBUI.Borders.customLine(JBUI.CurrentTheme.Focus.focusColor(), 1));
            }

            @Override
            public void focusLost(final FocusEvent e) {
                message.setBorder(MESSAGE_BORDER);
            }
        });
        // The notices go on top, visible even with no table behind them.
        notice.setBorder(JBUI.Borders.empty(8, 8, 0, 8));
        notice.setVerticalTextPosition(SwingConstants.TOP);
        globalLine.setBorder(JBUI.Borders.empty(8, 8, 4, 8));
        // The All link chooses null, which means no level filter.
        allLink = new LevelLink(MetroBundle.message("summary.level.all"), e -> choose(null));
        levelLinks.add(allLink);
        for (MetricLevel level : MetricLevel.values()) {
            // Level links start without text; updateLevelLinks fills in the name and count once
            // there is a list.
            LevelLink link = new LevelLink("", e -> choose(level));
            links.put(level, link);
            levelLinks.add(link);
        }
        levelLinks.setBorder(JBUI.Borders.empty(8, 0, 4, 8));
        top.add(globalLine, BorderLayout.WEST);
        top.add(levelLinks, BorderLayout.CENTER);
        // Tab and Shift+Tab leave the table instead of moving between its cells.
        hotSpotTable.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                Set.of(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)));
        hotSpotTable.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                Set.of(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK)));
    }

    @NotNull
    JComponent getComponent() {
        return root;
    }

    void show(@NotNull HotSpotReport report) {
        // Delegates with an empty type map.
        show(report, Map.of());
    }

    void show(@NotNull HotSpotReport report, @NotNull Map<String, MetricLevel> types) {
        // Groups the report's hot spots using the given map and shows no notices.
        show(report, HotSpotGroups.group(report.hotSpots(), types), List.of());
    }

    void show(@NotNull HotSpotReport report, @NotNull List<HotSpotGroup> grouped,
              @NotNull List<String> notices) {
        // The body is rebuilt, including the focused component: the focus is restored after revalidate.
        Component focused = message.isFocusOwner() ? message
                : hotSpotTable.isFocusOwner() ? hotSpotTable : null;
        hotSpots = report.hotSpots();
        this.grouped = grouped;
        this.snapshot = report.hasSnapshot();
        // Copied so that later changes to the caller's list do not alter what noticeLines reports.
        this.notices = List.copyOf(notices);
        // Both containers are emptied so every call starts from nothing; the notice and the top
        // line are added back only when needed.
        root.removeAll();
        north.removeAll();
        if (!notices.isEmpty()) {
            // Each notice is XML-escaped before being joined with <br> inside html, so text in a
            // notice is never read as markup.
            notice.setText(notices.stream().map(StringUtil::escapeXmlEntities)
                    .collect(Collectors.joining("<br>", "<html>", "</html>")));
            north.add(notice, BorderLayout.NORTH);
        }
        if (!report.hasThresholds() || hotSpots.isEmpty()) {
            // Without thresholds or without hot spots there is no list to show: the empty
            // summary message goes in the body.
            message.setText(HotSpotTexts.emptySummary(report));
            // The filter is reset so that the next list starts with All.
            chosenLevel = null;
            root.add(message, BorderLayout.CENTER);
        } else {
            globalLine.setText(HotSpotTexts.globalLine(report));
            // Must run before shownGroups, because it may reset chosenLevel when that level no
            // longer has hot spots.
            updateLevelLinks();
            north.add(top, BorderLayout.CENTER);
            hotSpotTable.show(shownGroups(), snapshot);
            root.add(ScrollPaneFactory.createScrollPane(hotSpotTable), BorderLayout.CENTER);
        }
        // north is added only when it holds the notice or the top line.
        if (north.getComponentCount() > 0) {
            root.add(north, BorderLayout.NORTH);
        }
        root.revalidate();
        root.repaint();
        // For example, if the table had focus and the new report has no hot spots, the table is no
        // longer under root, so the message, the first fallback that is under root, receives the
        // focus.
        Component toFocus = focusToRestore(focused);
        if (toFocus != null) {
            IdeFocusManager.getGlobalInstance().requestFocus(toFocus, true);
        }
    }

    /** Per-level counts: links of levels without hot spots disappear; the line hides if fewer than two levels are left. */
    private void updateLevelLinks() {
        // For example, three hot spots where two share one level give two entries, counting 2 and
        // 1, so both of those links show and the row stays visible.
        Map<MetricLevel, Integer> counts = new EnumMap<>(MetricLevel.class);
        for (HotSpot hotSpot : hotSpots) {
            counts.merge(hotSpot.level(), 1, Integer::sum);
        }
        // A chosen level that has no hot spots left falls back to All, so the table never shows an
        // empty filtered list.
        if (chosenLevel != null && !counts.containsKey(chosenLevel)) {
            chosenLevel = null;
        }
        for (Map.Entry<MetricLevel, LevelLink> entry : links.entrySet()) {
            Integer count = counts.get(entry.getKey());
            entry.getValue().setVisible(count != null);
            if (count != null) {
                entry.getValue().setText(MetroBundle.message("summary.level.count",
                        LevelNames.pluralName(entry.getKey()), NumberTexts.formatCount(count)));
            }
        }
        // With hot spots at only one level, All and that level would list the same rows, so the
        // whole row is hidden.
        levelLinks.setVisible(counts.size() >= 2);
        // Runs after the possible reset of chosenLevel so that the bold link matches the filter
        // actually applied.
        updateBold();
    }

    /**
     * Only the table is refreshed; the counts, the link visibility and the global line stay as
     * they are.
     */
    private void choose(@Nullable MetricLevel level) {
        chosenLevel = level;
        updateBold();
        hotSpotTable.show(shownGroups(), snapshot);
    }

    /** The chosen link is bold: "All", or the chosen level. */
    private void updateBold() {
        allLink.setChosen(chosenLevel == null);
        links.forEach((level, link) -> link.setChosen(level == chosenLevel));
    }

    /**
     * A link of the level line that shows in bold whether it is the chosen filter and reports
     * that state to accessibility.
     */
    private static final class LevelLink extends ActionLink {

        private boolean chosen = false;

        LevelLink(@NotNull String text, @NotNull ActionListener listener) {
            super(text, listener);
        }

        void setChosen(final boolean chosen) {
            // The style is applied every time, but the accessibility event is fired only on an
            // actual change.
            boolean changed = this.chosen != chosen;
            this.chosen = chosen;
            applyStyle();
            // accessibleContext stays null until getAccessibleContext first creates it, so no
            // event is fired before anyone has asked.
            if (changed && accessibleContext != null) {
                // SELECTED moves from the old value to the new one when the link becomes chosen,
                // and the other way round when it stops being chosen.
                accessibleContext.firePropertyChange(AccessibleContext.ACCESSIBLE_STATE_PROPERTY,
                        chosen ? null : AccessibleState.SELECTED,
                        chosen ? AccessibleState.SELECTED : null);
            }
        }

        /** Announced as a hyperlink, selected while it is the chosen filter. */
        @Override
        public AccessibleContext getAccessibleContext() {
            if (accessibleContext == null) {
                accessibleContext = new AccessibleAbstractButton() {
                    @Override
                    public AccessibleRole getAccessibleRole() {
                        return AccessibleRole.HYPERLINK;
                    }

                    @Override
                    public AccessibleValue getAccessibleValue() {
                        return null;
                    }

                    @Override
                    public AccessibleStateSet getAccessibleStateSet() {
                        // The state set is built on every query, so it always reflects the current
                        // chosen flag.
                        AccessibleStateSet states = super.getAccessibleStateSet();
                        if (chosen) {
                            states.add(AccessibleState.SELECTED);
                        }
                        return states;
                    }
                };
            }
            return accessibleContext;
        }

        /** On LaF change, start from the new base font and apply the style again. */
        @Override
        public void updateUI() {
            // Clearing the font lets the look and feel install its own base font; otherwise the
            // bold or plain font derived earlier would become the base.
            setFont(null);
            super.updateUI();
            applyStyle();
        }

        private void applyStyle() {
            Font font = getFont();
            // After setFont(null) the font can still be null, and then nothing is derived.
            if (font != null) {
                setFont(font.deriveFont(chosen ? Font.BOLD : Font.PLAIN));
            }
        }
    }

    /** The groups to show: all of them, or the hot spots of the chosen level grouped anew. */
    private List<HotSpotGroup> shownGroups() {
        // Filtering regroups with an empty type map, so a chosen level's list may be grouped
        // differently from the same hot spots inside grouped.
        return chosenLevel == null ? grouped
                : HotSpotGroups.group(hotSpots.stream().filter(hotSpot -> hotSpot.level() == chosenLevel).toList(),
                Map.of());
    }

    /**
     * Component to give the focus to once the body is rebuilt: the one focused before, when it
     * still belongs to the panel; otherwise the message or the table, whichever is shown; nobody
     * if nothing was focused.
     */
    @Nullable
    Component focusToRestore(@Nullable Component focusedBefore) {
        // The message is passed before the table; after show, only one of the two is under root.
        return focusAfterRefresh(focusedBefore, root, message, hotSpotTable);
    }

    /**
     * Who recovers the focus after the body under `root` is rebuilt: `focused` if it still lies
     * under `root`, else the first of `fallbacks` that does; null if nothing was focused.
     */
    @Nullable
    static Component focusAfterRefresh(@Nullable Component focused, @NotNull Container root,
                                       @NotNull Component... fallbacks) {
        // If nothing was focused before, focus is not taken.
        if (focused == null) {
            return null;
        }
        // The earlier owner is still in the tree, for example the message when the new report also
        // has no list.
        if (SwingUtilities.isDescendingFrom(focused, root)) {
            return focused;
        }
        // Fallbacks are tried in order, and the first one found under root wins.
        for (Component fallback : fallbacks) {
            if (SwingUtilities.isDescendingFrom(fallback, root)) {
                return fallback;
            }
        }
        return null;
    }

    @NotNull
    HotSpotTable hotSpotTable() {
        return hotSpotTable;
    }

    @NotNull
    ActionLink levelLink(@Nullable MetricLevel level) {
        // null selects the All link; every level has a link, so a level never yields null.
        return level == null ? allLink : links.get(level);
    }

    /** The level line shows: at least two levels have hot spots. */
    boolean levelLinksShown() {
        // Reports the flag last set by updateLevelLinks, which keeps its old value while the
        // message is shown.
        return levelLinks.isVisible();
    }

    @NotNull
    String globalLineText() {
        // Keeps the last global line even after the message has replaced the list.
        return globalLine.getText();
    }

    @NotNull
    List<String> noticeLines() {
        // Empty unless the notice label is in north and north is in root, which show arranges only
        // for a non-empty notice list.
        return notice.getParent() == north && north.getParent() == root ? notices : List.of();
    }

    /** The visible message of the body, if that is what shows (no hot spots / without thresholds). */
    @Nullable
    String messageText() {
        // The message is in root only when the report had no thresholds or no hot spots.
        return message.getParent() == root ? message.getText() : null;
    }
}
