/*
 * Renders one cell of a metric results table, either the measured element or a metric value, a
 * current/previous comparison pair, with its severity icon and change color. Swing calls
 * customizeCellRenderer for every painted cell. It first clears the per-cell state, then customize
 * draws the cell, and describe records the spoken text and position that CellAccessibleContext
 * later reads. The static text helpers (diffText, comparisonText, valueText) and the contrast math
 * take no renderer state, so code outside the renderer can call them. The table model must
 * implement MetricRows, because every path casts to it.
 */
package stau.metro.ui.results;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.colors.ColorKey;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.ColoredTableCellRenderer;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.speedSearch.SpeedSearchUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.util.Objects;

import javax.accessibility.AccessibleContext;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.TableColumnModel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.i18n.MetricValueFormat;
import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricInstance;
import stau.metro.thresholds.Assessment;
import stau.metro.thresholds.ThresholdResolver;

/**
 * Renders the results table's cells: the measured element and the metric values.
 *
 * <p>{@link #getAccessibleContext()} answers a screen reader with the cell's text, including the
 * severity, and with the table's tooltip for the cell as description.
 */
class MetricCellRenderer extends ColoredTableCellRenderer {
    /**
     * Prefixes a comparison value that has no previous value; REMOVED_MARK prefixes one that has
     * no current value.
     */
    private static final String NEW_MARK = "+";
    private static final String REMOVED_MARK = "−";

    /**
     * May be null, as the checks below allow; such a renderer only draws element cells and records
     * no spoken text.
     */
    private final MetricInstance metricInstance;

    /** Mutable instance state that doubles as the last-seen {@link #customizeCellRenderer} output. */
    private @Nullable Assessment assessment = null;
    private @Nullable String cellName = null;
    private @Nullable JTable describedTable = null;
    private int describedRow = -1;
    private int describedColumn = -1;

    MetricCellRenderer(MetricInstance metricInstance) {
        this.metricInstance = metricInstance;

        setOpaque(false);
        setIconOpaque(false);
        setTransparentIconBackground(true);
    }

    @Override
    protected void customizeCellRenderer(JTable table, @Nullable Object value, boolean selected, boolean hasFocus, int row, int column) {
        // The renderer instance is reused for every cell, so the previous cell's assessment, name,
        // table and tooltip must be cleared here. Otherwise its severity or tooltip would leak
        // into this cell.
        assessment = null;
        describedTable = null;
        cellName = null;
        setToolTipText(null);
        customize(table, value, selected, row, column);
        if (metricInstance != null) {
            // Runs after customize because it reads the assessment that showSeverity set and, when
            // there is no diff, the text customize appended.
            describe(table, value, row, column);
        }
    }

    /**
     * Captures the cell's spoken text and position for {@link #getAccessibleContext()}.
     *
     * <p>The spoken text is the comparison spelled out, or else the text the cell draws, with the
     * severity appended for a warning or an error.
     */
    private void describe(JTable table, @Nullable Object value, int row, int column) {
        //noinspection DataFlowIssue
        MetricRows model = (MetricRows) table.getModel();
        String diff = diffText(metricInstance.getMetric(), value, model.isAverageRow(row));
        // toString() yields the fragments appended while customizing, so the spoken text matches
        // what is drawn.
        String shown = diff != null ? diff : cellName != null ? cellName : toString();
        String name = assessment == null ? shown : switch (assessment.severity()) {
            case WARNING -> MetroBundle.message("cell.accessible.severity", shown, MetroBundle.message("summary.severity.warning"));
            case ERROR -> MetroBundle.message("cell.accessible.severity", shown, MetroBundle.message("summary.severity.error"));
            case OK, NONE -> shown;
        };
        // An empty name becomes null, so the accessible name falls back to the superclass's.
        cellName = name.isEmpty() ? null : name;
        describedTable = table;
        describedRow = row;
        describedColumn = column;
    }

    /**
     * Spells out a comparison cell: a changed value, or a value that is new or removed, since color
     * alone does not carry any of them.
     *
     * @return the text, or {@code null} for an unchanged value or a cell that is not a comparison.
     */
    static @Nullable @Nls String diffText(@NotNull Metric metric, @Nullable Object value, boolean average) {
        // Returns null for a plain Double, a String or null; only a Pair is a comparison.
        if (!(value instanceof Pair<?, ?> pair)) {
            return null;
        }
        Double current = pair.getFirst() instanceof Double v ? v : null;
        Double previous = pair.getSecond() instanceof Double v ? v : null;
        // Also covers two nulls, or two non-Double halves, which both map to null. For example, a
        // Pair of 4.0 and 4.0 returns null, while a Pair of 4.0 and null returns the "new"
        // message.
        if (Objects.equals(current, previous)) {
            return null;
        } else if (previous == null) {
            return MetroBundle.message("cell.diff.new", MetricValueFormat.format(metric, current, average));
        } else if (current == null) {
            return MetroBundle.message("cell.diff.removed", MetricValueFormat.format(metric, previous, average));
        }
        return MetroBundle.message("cell.diff.changed", MetricValueFormat.format(metric, current, average), MetricValueFormat.format(metric, previous, average));
    }

    @Override
    public AccessibleContext getAccessibleContext() {
        // Replaces whatever context the superclass may have created earlier with this class's, and
        // builds it only once.
        if (!(accessibleContext instanceof CellAccessibleContext)) {
            accessibleContext = new CellAccessibleContext();
        }
        return accessibleContext;
    }

    private final class CellAccessibleContext extends SimpleColoredComponent.AccessibleSimpleColoredComponent {
        private CellAccessibleContext() {
            super(MetricCellRenderer.this);
        }

        @Override
        public String getAccessibleName() {
            // Uses the name recorded for the last painted cell and falls back to the component's
            // own name when none was recorded.
            return cellName != null ? cellName : super.getAccessibleName();
        }

        @Override
        public String getAccessibleDescription() {
            // describedTable is null unless describe ran for the last cell, and then the
            // superclass description is used.
            if (describedTable instanceof ResultsTable results) {
                return results.cellTooltip(describedRow, describedColumn);
            } else if (describedTable instanceof ResultsFooter footer) {
                return footer.cellTooltip(describedRow, describedColumn);
            }
            return super.getAccessibleDescription();
        }
    }

    private void customize(JTable table, @Nullable Object value, boolean selected, int row, int column) {
        //noinspection DataFlowIssue
        MetricRows model = (MetricRows) table.getModel();

        // An element cell is drawn here even when a metric instance is present; the code below
        // does not apply to it.
        if (value instanceof String text) {
            setTextAlign(SwingConstants.LEFT);
            customizeElement(table, model, text, selected, row, column);
            return;
        }
        if (metricInstance == null) {
            return;
        }

        // Clears any icon left from earlier drawing; showSeverity may set the severity icon again
        // below.
        setIcon(null);
        setTextAlign(SwingConstants.RIGHT);

        if (value instanceof Double v) {
            customizeValue(table, model, v, selected, row);
        } else if (value instanceof Pair<?, ?> pair) {
            customizeComparison(table, model, pair, selected, row);
        }
    }

    /** Element cell: bold total row, the element's icon, and a left ellipsis on overflow. */
    private void customizeElement(JTable table, MetricRows model, String text, boolean selected, int row, int column) {
        // Total rows are bold, the same rule customizeValue uses.
        SimpleTextAttributes attributes = model.isTotalRow(row)
            ? SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES
            : SimpleTextAttributes.REGULAR_ATTRIBUTES;

        Icon icon = model.getElementIcon(row);
        setIcon(icon);

        String whole = model.getElementText(row, text);
        if (model.isSummaryRow(row)) {
            // Summary rows keep their text whole and let the table clip it.
            SpeedSearchUtil.appendFragmentsForSpeedSearch(table, whole, attributes, selected, this);
            return;
        }

        FontMetrics metrics = table.getFontMetrics(table.getFont());
        // Fits the text into the width left after the icon and padding, cutting from the left. The
        // end of the element text therefore stays visible.
        String shown = LeftEllipsis.fit(whole, textWidth(cellWidth(table, column), icon), metrics::stringWidth);
        SpeedSearchUtil.appendFragmentsForSpeedSearch(table, shown, attributes, selected, this);
        // The full text becomes a tooltip only when it was cut.
        if (!shown.equals(whole)) {
            setToolTipText(whole);
        }
        cellName = whole;
    }

    /** The visible width of a column's cell: the granted width less the inter-cell margin. */
    static int cellWidth(JTable table, int column) {
        TableColumnModel columns = table.getColumnModel();
        // For example, a 100-pixel column with a 1-pixel margin leaves 99 pixels.
        return columns.getColumn(column).getWidth() - columns.getColumnMargin();
    }

    /**
     * The horizontal space the cell can give its text within the width the column granted, less
     * padding, insets, border and the icon slot.
     */
    private int textWidth(int cellWidth, @Nullable Icon icon) {
        Insets ipad = getIpad();
        Insets insets = getInsets();
        Border border = getMyBorder();
        Insets borderInsets = border == null ? new Insets(0, 0, 0, 0) : border.getBorderInsets(this);
        int iconWidth = icon == null ? 0 : icon.getIconWidth() + getIconTextGap();
        // For example, a 99-pixel cell with 2-pixel ipad on each side, no insets or border, and a
        // 16-pixel icon with a 2-pixel gap leaves 99 - 4 - 18 = 77 pixels for text.
        return cellWidth - ipad.left - ipad.right - insets.left - insets.right - borderInsets.left - borderInsets.right - iconWidth;
    }

    private void customizeValue(JTable table, MetricRows model, Double value, boolean selected, int row) {
        // Summary rows get no severity icon and no assessment, so their spoken text carries no
        // severity.
        if (!model.isSummaryRow(row)) {
            showSeverity(value);
        }

        SimpleTextAttributes attributes = model.isTotalRow(row)
            ? SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES
            : SimpleTextAttributes.REGULAR_ATTRIBUTES;

        SpeedSearchUtil.appendFragmentsForSpeedSearch(table, MetricValueFormat.format(metricInstance.getMetric(), value, model.isAverageRow(row)), attributes, selected, this);
    }

    private void customizeComparison(JTable table, MetricRows model, Pair<?, ?> pair, boolean selected, int row) {
        Double current = pair.getFirst() instanceof Double v ? v : null;
        Double previous = pair.getSecond() instanceof Double v ? v : null;

        if (!model.isSummaryRow(row)) {
            // Severity is judged on the current value only, and a null current value is passed
            // through to the resolver.
            showSeverity(current);
        }

        String text = comparisonText(metricInstance.getMetric(), current, previous, model.isAverageRow(row));

        ColorKey changeColor = changeColor(current, previous);
        // A null change color means the values are equal; the background then stays null and the
        // attributes keep their defaults.
        Color background = changeColor == null
            ? null
            : EditorColorsManager.getInstance().getGlobalScheme().getColor(changeColor);

        // -1 passes no style to derive, so the regular style stays.
        int style = model.isTotalRow(row) ? SimpleTextAttributes.STYLE_BOLD : -1;
        // Pick the foreground against the resolved background instead of inheriting the scheme's
        // text color, so the text stays readable on the change color.
        SimpleTextAttributes attributes = SimpleTextAttributes.REGULAR_ATTRIBUTES.derive(
            style, background == null ? null : readableOn(background), background, null
        );

        SpeedSearchUtil.appendFragmentsForSpeedSearch(table, text, attributes, selected, this);
    }

    /** The black or white with the higher WCAG contrast against the background. */
    static @NotNull Color readableOn(@NotNull Color background) {
        // Ties go to black. For white, black gives (1 + 0.05) / 0.05 = 21 and white gives 1, so
        // black wins. For mid-gray (128, 128, 128), luminance is about 0.216, which gives black
        // about 5.3 against white's 3.9, so black again.
        return contrast(Color.BLACK, background) >= contrast(Color.WHITE, background)
            ? Color.BLACK
            : Color.WHITE;
    }

    /** WCAG 2.x contrast ratio of two colors: 1 (identical) through 21 (black-white). */
    static double contrast(@NotNull Color first, @NotNull Color second) {
        double a = luminance(first);
        double b = luminance(second);
        // The lighter luminance always goes on top, so the ratio is at least 1 whatever the order
        // of the arguments.
        return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
    }

    private static double luminance(Color color) {
        // Uses the relative luminance weights for linear red, green and blue, which sum to 1.
        return 0.2126 * linear(color.getRed()) + 0.7152 * linear(color.getGreen()) + 0.0722 * linear(color.getBlue());
    }

    private static double linear(int channel) {
        double c = channel / 255.0;
        // Converts an sRGB channel from 0 to 255 into linear light; the low end uses the linear
        // segment below the 0.03928 threshold.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /**
     * The visible text of a comparison cell: the shared value when nothing changed, a signed value
     * for a value that is new or removed, otherwise `current/previous`.
     */
    static @NotNull String comparisonText(@NotNull Metric metric, @Nullable Double current, @Nullable Double previous, boolean average) {
        // Equal values, including two nulls, show one formatted value and no mark.
        if (Objects.equals(current, previous)) {
            return MetricValueFormat.format(metric, current, average);
        } else if (previous == null) {
            return NEW_MARK + MetricValueFormat.format(metric, current, average);
        } else if (current == null) {
            return REMOVED_MARK + MetricValueFormat.format(metric, previous, average);
        }
        return MetricValueFormat.format(metric, current, average) + "/" + MetricValueFormat.format(metric, previous, average);
    }

    /**
     * The text a value cell draws: the comparison text for a pair, the formatted value for a
     * {@code Double}, or an empty string for anything else.
     */
    static @NotNull String valueText(@NotNull Metric metric, @Nullable Object value, boolean average) {
        // Unpacks a pair the same way customizeComparison does, so this text matches what the cell
        // draws.
        if (value instanceof Pair<?, ?> pair) {
            return comparisonText(metric,
                pair.getFirst() instanceof Double v ? v : null,
                pair.getSecond() instanceof Double v ? v : null,
                average);
        }
        return value instanceof Double current ? MetricValueFormat.format(metric, current, average) : "";
    }

    private static @Nullable ColorKey changeColor(@Nullable Double current, @Nullable Double previous) {
        // Returns the colors of the editor's added, deleted and modified lines, so the table uses
        // the same change colors as the editor.
        if (Objects.equals(current, previous)) {
            return null;
        } else if (previous == null) {
            return EditorColors.ADDED_LINES_COLOR;
        }
        return current == null ? EditorColors.DELETED_LINES_COLOR : EditorColors.MODIFIED_LINES_COLOR;
    }

    private void showSeverity(@Nullable Double value) {
        // Stores the assessment so that describe can add the severity to the spoken text.
        assessment = ThresholdResolver.assess(metricInstance, value);
        Icon icon = switch (assessment.severity()) {
            case WARNING -> AllIcons.General.Warning;
            case ERROR -> AllIcons.General.Error;
            case OK, NONE -> null;
        };
        setIcon(icon);
    }
}
