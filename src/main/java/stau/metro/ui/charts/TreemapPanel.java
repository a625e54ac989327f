/*
 * Paints a treemap of chart data in a Swing panel and turns clicks, keys and focus changes into
 * calls on a MapNavigation, which holds the current view and the focused node. The layout is built
 * lazily by layoutNow and cached against the view and the panel size. Every focus or zoom change
 * runs the same steps: the selection follows the focus, the accessible description is refreshed,
 * the panel repaints and, for zooms, view listeners run. Painting walks the layout boxes
 * recursively through the inner Painter, then draws the selection ring and, only while focused,
 * the focus ring on top.
 */
package stau.metro.ui.charts;

import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.GraphicsUtil;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.ui.results.ChartData;

/**
 * Paints a {@link MapLayout} and routes the pointer and the keyboard to its cells.
 *
 * <p>The layout and the navigation do the real work; this class paints, keeps the accessibility
 * metadata up to date, and turns gestures into navigation calls. <kbd>Enter</kbd> zooms into a
 * focused group and opens a focused class.
 */
// @formatter:off
class TreemapPanel extends JPanel {

    /**
     * Cells narrower than this carry no label.
     */
    private static final int MIN_LABEL_WIDTH = 40;

    /**
     * Serves two roles: cells at least this many pixels wide or high lose one pixel as a seam,
     * and, once scaled, it is the text margin inside cells and titles.
     */
    private static final int GAP_FROM = 3;
    /**
     * Ring thickness in pixels; the selection ring uses it as is, the focus ring draws twice as
     * many rings.
     */
    private static final int RING = 2;

    private final ChartData data;
    private final MapNavigation navigation;
    /**
     * Tested with a class name on a double click or shift Enter; false means nothing happened, and
     * the user is told so next to the item.
     */
    private final Predicate<String> navigator;
    /**
     * Tested with the focused class name on Enter; false also leads to a message next to the item.
     */
    private final Predicate<String> opener;
    /**
     * Run after every zoom, from viewChanged.
     */
    private final List<Runnable> viewListeners = new ArrayList<>();

    /**
     * The selected class, drawn with its own ring apart from the focus ring.
     */
    private @Nullable String selected;

    /**
     * Cache for layoutNow, keyed by the view object and the size it was built for; a null layout
     * forces a rebuild whatever the key holds.
     */
    private @Nullable MapLayout layout;
    private @Nullable MapGroup layoutView;
    private int layoutWidth = -1;
    private int layoutHeight = -1;

    TreemapPanel(@NotNull ChartData data, @NotNull MapGroup root,
                 @NotNull Predicate<String> navigator,
                 @NotNull Predicate<String> opener) {
        // Starts a fresh navigation over the given root.
        this(data, new MapNavigation(root), navigator, opener);
    }

    TreemapPanel(@NotNull ChartData data, @NotNull MapNavigation navigation,
                 @NotNull Predicate<String> navigator,
                 @NotNull Predicate<String> opener) {
        // No layout manager: the panel has no children and paints everything itself.
        super(null);
        this.data = data;
        this.navigation = navigation;
        this.navigator = navigator;
        this.opener = opener;

        getAccessibleContext().setAccessibleName(MapTexts.accessibleName(data));
        // Sets a description before anything is focused, so it describes the whole view.
        describe();

        setFocusable(true);
        // Without this registration Swing would never ask getToolTipText for a per-point tooltip.
        ToolTipManager.sharedInstance().registerComponent(this);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (SwingUtilities.isLeftMouseButton(event)) {
                    // The click count is passed through, so click can tell a double click from a
                    // single one.
                    click(event.getX(), event.getY(), event.getClickCount());
                }
            }
        });

        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent event) {
                // Gaining focus gives a keyboard user somewhere to stand, rather than leaving their
                // next press to do nothing.
                navigation.focusFirst();
                syncSelection();
                describe();
                repaint();
            }

            @Override
            public void focusLost(FocusEvent event) {
                // The focus ring is drawn only while the panel has focus, so losing it needs a
                // repaint to clear the ring.
                repaint();
            }
        });

        bindKeys();
    }

    private void bindKeys() {
        InputMap input = getInputMap(WHEN_FOCUSED);
        ActionMap actions = getActionMap();
        for (MapNavigation.Direction direction : MapNavigation.Direction.values()) {
            String name = direction.name();
            // Each direction name is used as a key stroke string, once plain and once with the
            // keypad prefix; both map to the same action name, so the second bind reuses the
            // action the first one created.
            bind(input, actions, name, "map." + name, event -> move(direction));
            bind(input, actions, "KP_" + name, "map." + name, event -> move(direction));
        }
        bind(input, actions, "ENTER", "map.enter", event -> enter());
        bind(input, actions, "shift ENTER", "map.select", event -> selectInResultsTable());
        bind(input, actions, "HOME", "map.first", event -> moveToEnd(false));
        bind(input, actions, "END", "map.last", event -> moveToEnd(true));
        // A direct action rather than the bound one, so the key is enabled only while there is
        // somewhere to zoom out to.
        input.put(KeyStroke.getKeyStroke("ESCAPE"), "map.out");
        // Swing checks isEnabled before running a bound action; while not zoomed the action is
        // disabled, so Escape is left unconsumed for other bindings.
        actions.put("map.out", new AbstractAction() {
            @Override
            public boolean isEnabled() {
                return navigation.isZoomed();
            }

            @Override
            public void actionPerformed(ActionEvent event) {
                zoomOut();
            }
        });
    }

    private static void bind(InputMap input, ActionMap actions, @NonNls String keyStroke,
                             @NonNls String name,
                             Consumer<ActionEvent> action) {
        input.put(KeyStroke.getKeyStroke(keyStroke), name);
        // Only the first key stroke bound to a name creates its action; later strokes with that
        // name share it, and an action already under the name is kept.
        if (actions.get(name) == null) {
            actions.put(name, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    action.accept(event);
                }
            });
        }
    }

    private int titleHeight() {
        // The height of a group title strip: one line of the panel font plus four scaled pixels,
        // used both for the layout and for painting titles.
        return getFontMetrics(getFont()).getHeight() + JBUI.scale(4);
    }

    /**
     * The layout at the current size, recomputed only when one of its inputs has actually changed.
     */
    @NotNull
    MapLayout layoutNow() {
        int width = getWidth();
        int height = getHeight();
        MapGroup view = navigation.view();
        // The view is compared by identity, so a different MapGroup object always causes a
        // rebuild; a resize, say from 400 by 300 to 401 by 300, does too.
        if (layout == null || view != layoutView || width != layoutWidth || height != layoutHeight) {
            layout = MapLayout.of(view, width, height, titleHeight());
            layoutView = view;
            layoutWidth = width;
            layoutHeight = height;
        }
        return layout;
    }

    // -- Mouse --------------------------------------------------------------------------------------

    @Override
    public String getToolTipText(MouseEvent event) {
        return tooltipAt(event.getX(), event.getY());
    }

    /** The tooltip for a point. */
    @Nullable
    String tooltipAt(int x, int y) {
        // A point over a title or a gap has no cell and so no tooltip.
        MapLayout.Cell cell = layoutNow().cellAt(x, y);
        return cell == null ? null : MapTexts.tooltip(data, cell.item());
    }

    /**
     * A double click fires first with a count of 1, so the cell is already selected and focused
     * before the second call runs.
     */
    void click(int x, int y, int clicks) {
        MapLayout layout = layoutNow();
        MapLayout.Cell cell = layout.cellAt(x, y);
        MapLayout.Box title = layout.titleAt(x, y);
        String name = cell == null ? null : cell.item().element().name();

        // A double click on a group title zooms into that group.
        if (clicks >= 2 && title != null && zoomTo(title.group())) {
            return;
        }
        // A single click on empty space clears both selection and focus; a double click there
        // after a refused zoom changes nothing.
        if (clicks == 1 || name != null) {
            selected = name;
            // Clear the focus first, then move it to the clicked cell or group title.
            navigation.focus(null);
            // A cell wins over a title at the same point; with neither, the focus stays cleared.
            navigation.focus(cell != null ? cell.item() : title != null ? title.group() : null);
            describe();
            requestFocusInWindow();
            repaint();
        }
        // Only a double click on a class cell reaches the navigator, after the selection above has
        // already moved to that cell.
        if (clicks >= 2 && name != null && !navigator.test(name)) {
            sayMissing(new Point(x, y), "charts.navigate.missing");
        }
    }

    /** The selected class, if any. */
    @Nullable
    String selected() {
        return selected;
    }

    /** The focused place. */
    @Nullable
    MapNode focus() {
        return navigation.focus();
    }

    @NotNull
    MapGroup view() {
        return navigation.view();
    }

    @NotNull
    List<MapGroup> viewPath() {
        return navigation.path();
    }

    boolean canZoomOut() {
        return navigation.isZoomed();
    }

    /** Called whenever the zoom changes. */
    void addViewListener(@NotNull Runnable listener) {
        viewListeners.add(listener);
    }

    // -- Keyboard -----------------------------------------------------------------------------------

    void move(@NotNull MapNavigation.Direction direction) {
        // Navigation reports whether the focus moved, so an edge press repaints nothing.
        if (navigation.move(direction, layoutNow())) {
            focusChanged();
        }
    }

    void moveToEnd(boolean last) {
        // Unlike move, the state is refreshed even if the focus was already at that end.
        navigation.focusEnd(last);
        focusChanged();
    }

    /**
     * Enters the focused place: a group is zoomed into, a class is opened.
     */
    void enter() {
        // When zoomIn declines, the focused node is checked for a class to open; a group that
        // cannot be entered, or no focus at all, does nothing.
        if (navigation.zoomIn()) {
            viewChanged();
            return;
        }
        if (navigation.focus() instanceof MapItem item && !opener.test(item.element().name())) {
            sayMissing(centreOf(item), "charts.map.code.missing");
        }
    }

    void selectInResultsTable() {
        // A focused group, or no focus, does nothing here.
        if (navigation.focus() instanceof MapItem item && !navigator.test(item.element().name())) {
            sayMissing(centreOf(item), "charts.navigate.missing");
        }
    }

    /**
     * Returns whether the zoom changed, so callers can tell whether there was anywhere to zoom out
     * to.
     */
    boolean zoomOut() {
        if (!navigation.zoomOut()) {
            return false;
        }
        viewChanged();
        return true;
    }

    /**
     * Reports false without touching state when navigation refuses the group, which lets a double
     * click fall through.
     */
    private boolean zoomTo(MapGroup group) {
        if (!navigation.zoomTo(group)) {
            return false;
        }
        viewChanged();
        return true;
    }

    // -- State --------------------------------------------------------------------------------------

    private void focusChanged() {
        syncSelection();
        describe();
        repaint();
    }

    private void viewChanged() {
        // Forces layoutNow to rebuild on its next call even if the view object is unchanged.
        layout = null;
        syncSelection();
        describe();
        repaint();
        // Iterates a copy, so a listener that registers another listener does not disturb the
        // loop.
        for (Runnable listener : List.copyOf(viewListeners)) {
            listener.run();
        }
    }

    /**
     * Makes the selection follow the focus.
     */
    private void syncSelection() {
        // A group carries no class, so focusing one clears the selection.
        selected = navigation.focus() instanceof MapItem item ? item.element().name() : null;
    }

    private void describe() {
        MapNode focus = navigation.focus();
        // With nothing focused the whole view is described; otherwise only the focused node.
        getAccessibleContext().setAccessibleDescription(focus == null
                ? MapTexts.accessibleDescription(data, navigation.view())
                : MapTexts.focusDescription(data, focus));
    }

    /** The centre of the item's rectangle, or of the panel when the item has none. */
    private @NotNull Point centreOf(@NotNull MapItem item) {
        // rectOf yields null for an item with no rectangle in the current layout; the panel centre
        // is then used.
        MapLayout.Rect at = layoutNow().rectOf(item);
        // A rectangle at x 10 with width 20 gives a centre x of 20, truncated to an int.
        return at == null ? new Point(getWidth() / 2, getHeight() / 2)
                : new Point((int) at.centreX(), (int) at.centreY());
    }

    /**
     * Says why nothing happened, next to the given point.
     */
    void sayMissing(@NotNull Point at, @NonNls @NotNull String messageKey) {
        RankingTable.sayMissing(new RelativePoint(this, at), messageKey);
    }

    boolean isFocusShown() {
        return hasFocus();
    }

    // -- Painting -----------------------------------------------------------------------------------

    @Override
    @SuppressWarnings("UseJBColor")
    protected void paintComponent(Graphics g) {
        // The whole panel is filled first, since the cells and seams do not cover it.
        g.setColor(UIUtil.getPanelBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        GraphicsUtil.setupAntialiasing(g);

        // Colours are indexed by fill ordinal and rebuilt on every paint, so theme changes show at
        // the next repaint.
        MapFill[] fills = MapFill.values();
        Color[] colours = new Color[fills.length];
        Color[] texts = new Color[fills.length];
        for (MapFill fill : fills) {
            colours[fill.ordinal()] = ChartTheme.color(fill);
            texts[fill.ordinal()] = ChartTheme.textOn(colours[fill.ordinal()]);
        }

        var painter = new Painter(g, colours, texts);
        painter.paint(layoutNow().root());

        // The selection ring is drawn above the cells but under the focus.
        MapLayout.Cell selection = selected == null ? null : layoutNow().cellOf(selected);
        if (selection != null) {
            g.setColor(UIUtil.getLabelForeground());
            int x = (int) Math.round(selection.x());
            int y = (int) Math.round(selection.y());
            // Width is the rounded right edge minus the rounded left edge, so neighbouring
            // rectangles meet exactly: x 10.4 and width 20.3 give x 10, right edge 31 and width
            // 21.
            int width = (int) Math.round(selection.x() + selection.width()) - x;
            int height = (int) Math.round(selection.y() + selection.height()) - y;
            for (int i = 0; i < RING; i++) {
                // drawRect covers width plus one pixels, hence the minus one; each inner ring
                // moves in a pixel on every side, and Math.max keeps tiny cells from giving a
                // negative size.
                g.drawRect(x + i, y + i, Math.max(0, width - 1 - 2 * i), Math.max(0, height - 1 - 2 * i));
            }
        }

        // The focus ring outranks the selection and is drawn only while the panel has focus.
        MapNode focus = navigation.focus();
        // The focus may be a group title as well as a cell; rectOf supplies the area either way.
        MapLayout.Rect focusArea = focus == null || !isFocusShown() ? null : layoutNow().rectOf(focus);
        if (focusArea != null) {
            paintFocus(g, focusArea);
        }
    }

    private static void paintFocus(Graphics g, MapLayout.Rect area) {
        int x = (int) Math.round(area.x());
        int y = (int) Math.round(area.y());
        int width = (int) Math.round(area.x() + area.width()) - x;
        int height = (int) Math.round(area.y() + area.height()) - y;
        // Foreground rings inside background rings, so the focus shows on light and dark fills alike.
        for (int i = 0; i < RING * 2; i++) {
            g.setColor(i < RING
                    ? UIUtil.getLabelForeground()
                    : UIUtil.getPanelBackground());
            g.drawRect(x + i, y + i, Math.max(0, width - 1 - 2 * i), Math.max(0, height - 1 - 2 * i));
        }
    }

    // @formatter:on

    /**
     * Paints one layout, skipping everything outside the clip.
     */
    private final class Painter {

        private final Graphics g;
        private final Color[] colours;
        private final Color[] texts;
        /**
         * A Graphics without a clip is treated as clipped to the whole panel.
         */
        private final Rectangle clip;
        private final FontMetrics metrics;
        private final int margin = JBUI.scale(GAP_FROM);
        /**
         * Computed once per paint rather than for every title.
         */
        private final int titleHeight = titleHeight();

        Painter(Graphics g, Color[] colours, Color[] texts) {
            this.g = g;
            this.colours = colours;
            this.texts = texts;
            Rectangle bounds = g.getClipBounds();
            this.clip = bounds == null
                    ? new Rectangle(0, 0, getWidth(), getHeight())
                    : bounds;
            this.metrics = g.getFontMetrics(getFont());
            // The font is set on the Graphics so drawn text matches the metrics used to fit it.
            g.setFont(getFont());
        }

        void paint(MapLayout.Box box) {
            // A box outside the clip is skipped along with all its child boxes and cells.
            if (!meetsClip(box.x(), box.y(), box.width(), box.height())) {
                return;
            }
            if (box.titled()) {
                paintTitle(box);
            }
            // Nested boxes paint before this box's own cells.
            for (MapLayout.Box child : box.boxes()) {
                paint(child);
            }
            for (MapLayout.Cell cell : box.cells()) {
                paint(cell);
            }
        }

        private void paintTitle(MapLayout.Box box) {
            int x = (int) Math.round(box.x());
            int y = (int) Math.round(box.y());
            int width = (int) Math.round(box.x() + box.width()) - x;
            // The child Graphics is translated to the box and clipped to its width and the strip
            // height, so a long title is cut off at the box edge.
            Graphics title = g.create(x, y, width, titleHeight);
            try {
                title.setColor(UIUtil.getLabelForeground());
                title.drawString(
                        MapTexts.groupTitle(box.group()), margin,
                        (titleHeight - metrics.getHeight()) / 2 + metrics.getAscent());
            } finally {
                title.dispose();
            }
        }

        private void paint(MapLayout.Cell cell) {
            // Cells under one pixel in either dimension are not drawn at all.
            if (cell.width() < 1 || cell.height() < 1
                    || !meetsClip(cell.x(), cell.y(), cell.width(), cell.height())) {
                return;
            }
            int x = (int) Math.round(cell.x());
            int y = (int) Math.round(cell.y());
            int width = (int) Math.round(cell.x() + cell.width()) - x;
            int height = (int) Math.round(cell.y() + cell.height()) - y;
            // Cells large enough to spare a pixel leave a one-pixel seam to their neighbours.
            if (width >= GAP_FROM) {
                width -= 1;
            }
            if (height >= GAP_FROM) {
                height -= 1;
            }

            int fill = cell.item().fill().ordinal();
            g.setColor(colours[fill]);
            g.fillRect(x, y, width, height);

            // A label needs the scaled minimum width and room for one line with a margin above and
            // below.
            if (width >= JBUI.scale(MIN_LABEL_WIDTH) && metrics.getHeight() + 2 * margin <= height) {
                String name = cell.item().shortName();
                // A name that does not fit is left out entirely rather than shortened.
                if (metrics.stringWidth(name) + 2 * margin <= width) {
                    g.setColor(texts[fill]);
                    g.drawString(name, x + margin, y + margin + metrics.getAscent());
                }
            }
        }

        private boolean meetsClip(double x, double y, double width, double height) {
            // Open interval overlap test: a shape that only touches the clip edge counts as
            // outside.
            return x < clip.x + clip.width && x + width > clip.x
                    && y < clip.y + clip.height && y + height > clip.y;
        }
    }

    /**
     * The legend under the map: one swatch per entry, in the order given.
     */
    @NotNull
    static JComponent legend(@NotNull List<MapTexts.LegendEntry> entries) {
        // Left-aligned flow with 8 scaled pixels between entries and 2 above and below.
        JPanel legend = new JPanel(new FlowLayout(FlowLayout.LEFT, JBUI.scale(8), JBUI.scale(2)));
        for (MapTexts.LegendEntry entry : entries) {
            JBLabel label = new JBLabel(entry.text(), new Swatch(entry.fill()), SwingConstants.LEFT);
            legend.add(label);
        }
        return legend;
    }

    /**
     * A square icon in the entry's fill colour, 10 scaled pixels a side.
     */
    private record Swatch(@NotNull MapFill fill) implements Icon {

        @Override
        @SuppressWarnings("UseJBColor")
        public void paintIcon(Component component, Graphics g, int x, int y) {
            // The colour is looked up at every paint, so the swatch follows the current theme.
            g.setColor(ChartTheme.color(fill));
            g.fillRect(x, y, getIconWidth(), getIconHeight());
        }

        @Override
        public int getIconWidth() {
            return JBUI.scale(10);
        }

        @Override
        public int getIconHeight() {
            return JBUI.scale(10);
        }
    }
}
