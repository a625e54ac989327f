/*
 * Renders a MapGroup treemap at a fixed 1400×900 size in two ways. svg() writes SVG text from a
 * MapLayout computed at export size, and png() paints the on-screen TreemapPanel and its legend
 * component into an image. Both stack an optional 28 px caption band, the map area and a 28 px
 * legend band, and mapHeight is what remains for the map. The SVG path measures text with
 * label-font metrics taken from a scratch image. The legend names only the fills that the view's
 * items use.
 */
package stau.metro.ui.charts;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.ui.results.ChartData;

/**
 * Exports a treemap view as SVG or PNG, with an optional caption line above the map and the
 * legend below it.
 *
 * @param view    the view to export
 * @param caption the line printed above the map, `null` for none
 */
record MapExport(@NotNull ChartData data, @NotNull MapGroup view, @Nullable String caption) implements ChartExport {
    static final int WIDTH = 1400;
    static final int HEIGHT = 900;

    private static final int LEGEND_HEIGHT = 28;
    private static final int CAPTION_HEIGHT = 28;
    private static final int GAP = 8;
    private static final int SWATCH = 10;
    private static final int MARGIN = 3;
    private static final int MIN_LABEL_WIDTH = 40;
    private static final int GAP_FROM = 3;

    MapExport(@NotNull ChartData data, @NotNull MapGroup view) {
        this(data, view, null);
    }

    private int captionHeight() {
        return caption == null ? 0 : CAPTION_HEIGHT;
    }

    /**
     * With a caption the map gets 900 − 28 − 28 = 844 px; without one it gets 872 px.
     */
    private int mapHeight() {
        return HEIGHT - LEGEND_HEIGHT - captionHeight();
    }

    /// The fills the view actually contains, so the legend names only those.
    private @NotNull Set<MapFill> used() {
        return view.allItems().stream().map(MapItem::fill).collect(Collectors.toSet());
    }

    /// The layout of the map area at the export size.
    @NotNull
    MapLayout layout() {
        // Uses the same size and title height as svg(), so this layout matches the exported one.
        return MapLayout.of(view, WIDTH, mapHeight(), titleHeight(metricsOf(JBFont.label())));
    }

    private static int titleHeight(FontMetrics metrics) {
        // The group title band is one line of the font plus 4 px of padding.
        return metrics.getHeight() + 4;
    }

    @Override
    public @NotNull String svg() {
        Font font = JBFont.label();
        FontMetrics metrics = metricsOf(font);
        int titleHeight = titleHeight(metrics);
        MapLayout layout = MapLayout.of(view, WIDTH, mapHeight(), titleHeight);
        // Starts with a 16 KiB buffer.
        var svg = new StringBuilder(16 << 10);
        svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(WIDTH)
            .append("\" height=\"").append(HEIGHT)
            .append("\" viewBox=\"0 0 ").append(WIDTH).append(' ').append(HEIGHT)
            .append("\" font-family=\"").append(StringUtil.escapeXmlEntities(font.getFamily()))
            .append("\" font-size=\"").append(font.getSize()).append("\">\n");
        // A full-size background rectangle comes first, so the panel colour shows wherever no cell
        // is drawn.
        svg.append("<rect width=\"").append(WIDTH).append("\" height=\"").append(HEIGHT)
            .append("\" fill=\"").append(ChartTheme.hex(UIUtil.getPanelBackground())).append("\"/>\n");
        if (caption != null) {
            // The baseline is centred in the band: with a line height of 16 and an ascent of 12 it
            // sits at (28 − 16) / 2 + 12 = 18.
            svg.append("<text x=\"").append(GAP).append("\" y=\"")
                .append((CAPTION_HEIGHT - metrics.getHeight()) / 2 + metrics.getAscent())
                .append("\" fill=\"").append(ChartTheme.hex(UIUtil.getLabelForeground())).append("\">")
                .append(StringUtil.escapeXmlEntities(caption))
                .append("</text>\n");
        }
        // Shifting the whole map down by the caption height lets the layout coordinates stay
        // relative to the map area.
        svg.append("<g transform=\"translate(0 ").append(captionHeight()).append(")\">\n");
        box(svg, layout.root(), metrics, titleHeight);
        svg.append("</g>\n");
        legend(svg, metrics);
        svg.append("</svg>\n");
        return svg.toString();
    }

    /**
     * Recursive: the title is written first, then the child boxes, then the cells, so later
     * elements paint over earlier ones. The nested svg element bounds the title text to the box
     * width.
     */
    private void box(StringBuilder svg, MapLayout.Box box, FontMetrics metrics, int titleHeight) {
        if (box.titled()) {
            svg.append("<svg x=\"").append(number(box.x())).append("\" y=\"").append(number(box.y()))
                .append("\" width=\"").append(number(box.width()))
                .append("\" height=\"").append(titleHeight).append("\">")
                .append("<text x=\"").append(MARGIN).append("\" y=\"")
                .append((titleHeight - metrics.getHeight()) / 2 + metrics.getAscent())
                .append("\" fill=\"").append(ChartTheme.hex(UIUtil.getLabelForeground())).append("\">")
                .append(StringUtil.escapeXmlEntities(MapTexts.groupTitle(box.group())))
                .append("</text></svg>\n");
        }
        for (MapLayout.Box child : box.boxes()) {
            box(svg, child, metrics, titleHeight);
        }
        for (MapLayout.Cell cell : box.cells()) {
            cell(svg, cell, metrics);
        }
    }

    private void cell(StringBuilder svg, MapLayout.Cell cell, FontMetrics metrics) {
        // Cells under one pixel in either direction are not drawn at all.
        if (cell.width() < 1 || cell.height() < 1) return;
        // Snap to whole pixels, leaving a one-pixel gap after cells that are large enough.
        long x = Math.round(cell.x());
        long y = Math.round(cell.y());
        // The width is taken from the rounded right edge minus the rounded left edge, so
        // neighbouring cells meet exactly; x 10.4 and width 20.3 give x 10 and width 21, then 20
        // after the gap.
        long width = Math.round(cell.x() + cell.width()) - x;
        long height = Math.round(cell.y() + cell.height()) - y;
        if (width >= GAP_FROM) width -= 1;
        if (height >= GAP_FROM) height -= 1;
        Color fill = ChartTheme.color(cell.item().fill());
        svg.append("<rect x=\"").append(x).append("\" y=\"").append(y)
            .append("\" width=\"").append(width).append("\" height=\"").append(height)
            .append("\" fill=\"").append(ChartTheme.hex(fill)).append("\">")
            .append("<title>").append(StringUtil.escapeXmlEntities(String.join(" \u00b7 ", MapTexts.tooltipLines(data, cell.item()))))
            .append("</title></rect>\n");
        String name = cell.item().shortName();
        // A name is drawn only in cells at least 40 px wide where the text and margins fit both
        // ways; smaller cells carry only the title tooltip.
        if (width >= MIN_LABEL_WIDTH && metrics.getHeight() + MARGIN * 2 <= height && metrics.stringWidth(name) + MARGIN * 2 <= width) {
            svg.append("<text x=\"").append(x + MARGIN).append("\" y=\"").append(y + MARGIN + metrics.getAscent())
                .append("\" fill=\"").append(ChartTheme.hex(ChartTheme.textOn(fill))).append("\">")
                .append(StringUtil.escapeXmlEntities(name))
                .append("</text>\n");
        }
    }

    private void legend(StringBuilder svg, FontMetrics metrics) {
        int top = HEIGHT - LEGEND_HEIGHT;
        int x = GAP;
        // Entries run left to right: a swatch, 4 px, the text if any, then GAP before the next
        // entry.
        for (MapTexts.LegendEntry entry : MapTexts.legend(data.hasThresholds(), used())) {
            svg.append("<rect x=\"").append(x).append("\" y=\"").append(top + (LEGEND_HEIGHT - SWATCH) / 2)
                .append("\" width=\"").append(SWATCH).append("\" height=\"").append(SWATCH)
                .append("\" fill=\"").append(ChartTheme.hex(ChartTheme.color(entry.fill()))).append("\"/>\n");
            x += SWATCH + 4;
            if (!entry.text().isEmpty()) {
                svg.append("<text x=\"").append(x).append("\" y=\"")
                    .append(top + (LEGEND_HEIGHT - metrics.getHeight()) / 2 + metrics.getAscent())
                    .append("\" fill=\"").append(ChartTheme.hex(UIUtil.getLabelForeground())).append("\">")
                    .append(StringUtil.escapeXmlEntities(entry.text()))
                    .append("</text>\n");
                x += metrics.stringWidth(entry.text());
            }
            x += GAP;
        }
    }

    /// Paints the on-screen treemap and legend components into an image of the export size.
    @Override
    public byte @NotNull [] png() throws IOException {
        Font font = JBFont.label();
        // Both predicates accept every node.
        TreemapPanel map = new TreemapPanel(data, view, node -> true, node -> true);
        JComponent legend = TreemapPanel.legend(MapTexts.legend(data.hasThresholds(), used()));
        map.setFont(font);
        // The components are sized and laid out by hand because they are painted off-screen,
        // outside any window.
        map.setSize(WIDTH, mapHeight());
        legend.setSize(WIDTH, LEGEND_HEIGHT);
        legend.doLayout();
        legend.validate();

        // The image has no alpha channel, so the background is filled before anything is painted.
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setColor(UIUtil.getPanelBackground());
            graphics.fillRect(0, 0, WIDTH, HEIGHT);
            if (caption != null) {
                FontMetrics metrics = graphics.getFontMetrics(font);
                graphics.setFont(font);
                graphics.setColor(UIUtil.getLabelForeground());
                graphics.drawString(caption, GAP, (CAPTION_HEIGHT - metrics.getHeight()) / 2 + metrics.getAscent());
            }
            // Each child graphics is translated and clipped to its band, so the map and the legend
            // paint from their own origin.
            Graphics2D above = (Graphics2D) graphics.create(0, captionHeight(), WIDTH, HEIGHT - LEGEND_HEIGHT - captionHeight());
            try {
                map.paint(above);
            } finally {
                above.dispose();
            }
            Graphics2D below = (Graphics2D) graphics.create(0, HEIGHT - LEGEND_HEIGHT, WIDTH, LEGEND_HEIGHT);
            try {
                legend.paint(below);
            } finally {
                below.dispose();
            }
        } finally {
            graphics.dispose();
        }
        var out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer handles the format, and that case is turned
        // into an exception.
        if (!ImageIO.write(image, "png", out)) {
            throw new IOException("No PNG writer");
        }
        return out.toByteArray();
    }

    /// The SVG export has no graphics context; metrics come from a throwaway image so text is
    /// measured with the export font.
    private static FontMetrics metricsOf(Font font) {
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        try {
            return graphics.getFontMetrics(font);
        } finally {
            graphics.dispose();
        }
    }

    private static String number(double coordinate) {
        // Locale.ROOT keeps a dot as the decimal separator in coordinates; 12.345 becomes "12.3".
        return String.format(Locale.ROOT, "%.1f", coordinate);
    }
}
