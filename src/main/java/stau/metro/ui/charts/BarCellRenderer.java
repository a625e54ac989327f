/*
 * Paints a horizontal bar in a table cell: its length is the row's value against a fixed scale,
 * and its colour follows the row's zone. The table calls getTableCellRendererComponent for each
 * cell, which loads that row's fraction, colour, zone text, border and background into fields.
 * paintComponent then draws only from those fields, so for each row the two calls must run in that
 * order.
 */
package stau.metro.ui.charts;

import com.intellij.util.ui.JBUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

import stau.metro.thresholds.Severity;

/**
 * Zone-coloured magnitude bar for a table, zero-based on a scale shared by all rows.
 *
 * <p>One instance serves every row; it is a Swing rubber stamp. The accessible context is created
 * once and reports the zone of the row rendered last.
 */
final class BarCellRenderer extends JComponent implements TableCellRenderer {

    /**
     * Value that fills the whole bar; larger magnitudes are capped at a full bar.
     */
    private final double scale;
    private double fraction;
    private Color bar = ChartTheme.color(Severity.OK);
    private String zoneText = "";

    BarCellRenderer(double scale) {
        this.scale = scale;
        // Opaque because paintComponent fills the whole background itself.
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(
        JTable table, Object value, boolean selected, boolean focused, int row, int column
    ) {
        var rankingRow = (RankingRow) value;
        // Only the magnitude counts, capped at 1. A scale of 200 and a value of -50 give 0.25, and
        // a non-positive scale gives an empty bar.
        fraction = scale > 0 ? Math.min(1, Math.abs(rankingRow.bar()) / scale) : 0;
        bar = ChartTheme.color(rankingRow.zone());
        zoneText = ChartTexts.zone(rankingRow.zone());
        // Border and background are set on every call, because the same component is reused for
        // the next row and would otherwise keep the last row's state.
        setBorder(focused ? UIManager.getBorder("Table.focusCellHighlightBorder") : null);
        setBackground(selected ? table.getSelectionBackground() : table.getBackground());
        return this;
    }

    @Override
    public AccessibleContext getAccessibleContext() {
        if (accessibleContext == null) {
            // Created once. The name is read from zoneText on each query rather than captured, so
            // it follows whichever row was configured last.
            accessibleContext = new AccessibleJComponent() {
                @Override
                public String getAccessibleName() {
                    return zoneText;
                }

                @Override
                public AccessibleRole getAccessibleRole() {
                    return AccessibleRole.LABEL;
                }
            };
        }
        return accessibleContext;
    }

    /** The filled fraction of the bar, {@code 0.0..1.0}. */
    double fraction() {
        return fraction;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        graphics.setColor(getBackground());
        graphics.fillRect(0, 0, getWidth(), getHeight());
        var pad = JBUI.scale(3);
        // The fill is the inner width times fraction. A cell 106 wide with pad 3 at unit scale and
        // fraction 0.25 gives 25; the check skips a zero-width fill.
        var width = (int) Math.round((getWidth() - 2 * pad) * fraction);
        if (width > 0) {
            graphics.setColor(bar);
            graphics.fillRect(pad, pad, width, getHeight() - 2 * pad);
        }
    }
}
