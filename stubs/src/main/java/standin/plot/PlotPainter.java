/*
 * Stand-in part of the lets-plot library, for running the plug-in without the IDE. Draws a
 * PlotSpec on a PlotCanvas: trains the x and y position scales (continuous, or discrete when the
 * data or the limits are words) and the fill/alpha/color scales (manual values or a default
 * palette) from the layers, lays out the panel, axes, titles and a bottom legend for the size asked,
 * and draws the geometries the charts use (rect, bar with dodge, text, segment, step, line, point).
 * Each drawn row with a tooltip leaves a hit area, so a Swing component can show the row's tooltip
 * text under the mouse.
 */
package standin.plot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Lays out and draws one plot; the scales are trained once, the layout is made for every paint. */
public final class PlotPainter {
  /** Pixels per lets-plot size unit: line width, text size and point diameter. */
  private static final double STROKE = 2.0;
  private static final double TEXT = 1.6;
  private static final double POINT = 2.0;
  private static final double PAD = 8;
  private static final double TICK = 4;
  private static final double GAP = 4;
  private static final double KEY = 14;
  /** How close (pixels) the mouse must come to a line, step or point for its tooltip. */
  private static final double REACH = 6;
  private static final Color NA = new Color(0x999999);
  private static final Color INK = new Color(0x474747);
  private static final String[] PALETTE = {"#118ED8", "#F39C12", "#2ECC71", "#E74C3C", "#9B59B6", "#34495E"};

  private final PlotSpec spec;
  private final Axis x;
  private final Axis y;
  private final Map<String, Aesthetic> aesthetics = new LinkedHashMap<>();
  private final List<String> messages = new ArrayList<>();
  private final List<Target> targets = new ArrayList<>();
  private final List<Legend> legends = new ArrayList<>();

  private Rectangle2D panel = new Rectangle2D.Double();
  private FontRenderContext context = new FontRenderContext(null, true, true);
  private int xLabelStep = 1;
  private int yLabelStep = 1;

  /** Trains the scales; a spec they cannot be made from throws IllegalArgumentException. */
  public PlotPainter(@NotNull PlotSpec spec) {
    this.spec = spec;
    x = new Axis("x", List.of("x", "xmin", "xmax", "xend"));
    y = new Axis("y", List.of("y", "ymin", "ymax", "yend"));
    for (String aes : List.of("fill", "color", "alpha")) {
      if (spec.layers.stream().anyMatch(layer -> layer.maps(aes))) aesthetics.put(aes, new Aesthetic(aes));
    }
    for (PlotSpec.Layer layer : spec.layers) {
      long dropped = IntStream.range(0, layer.rows).filter(row -> !complete(layer, row)).count();
      if (dropped > 0) messages.add("[layer " + layer + "] Removed " + dropped + " rows containing missing values.");
    }
    makeLegends();
  }

  /** What building the plot reported (rows left out). */
  public @NotNull List<String> messages() {
    return messages;
  }

  /** The colour behind the plot. */
  private @NotNull Color background() {
    return color(spec.element("plot_background").get("fill"), Color.WHITE);
  }

  /** Lays the plot out for the size; throws IllegalArgumentException when axes and legend leave no panel. */
  public void layout(double width, double height, @NotNull FontRenderContext context) {
    this.context = context;
    double line = lineHeight(font("axis_text"));
    boolean xText = !spec.blank("axis_text");
    double legendHeight = legendHeight(width);
    double xTitle = x.title.isEmpty() || spec.blank("axis_title") ? 0 : lineHeight(font("axis_title")) + GAP;
    double yTitle = y.title.isEmpty() || spec.blank("axis_title") ? 0 : lineHeight(font("axis_title")) + GAP;
    double yLabels = 0;
    for (String label : y.labels) yLabels = Math.max(yLabels, width(label, font("axis_text")));
    if (!xText) yLabels = 0;
    double right = x.labels.isEmpty() || !xText ? PAD : Math.max(PAD, width(x.labels.getLast(), font("axis_text")) / 2);
    double left = PAD + yTitle + (yLabels > 0 ? yLabels + GAP : 0);
    double top = PAD + line / 2;
    double bottom = PAD + TICK + (xText ? GAP + line : 0) + xTitle + legendHeight;
    panel = new Rectangle2D.Double(left, top, width - left - right, height - top - bottom);
    if (panel.getWidth() < 10 || panel.getHeight() < 10) {
      throw new IllegalArgumentException("The plot size " + format(width) + "x" + format(height) + " is too small for its axes and legend");
    }
    xLabelStep = thinning(x, true);
    yLabelStep = thinning(y, false);
  }

  /** Lays the plot out for the size and draws it. */
  public void paint(@NotNull PlotCanvas canvas, double width, double height) {
    layout(width, height, canvas.fontContext());
    targets.clear();
    canvas.rect(new Rectangle2D.Double(0, 0, width, height), background(), border("plot_background"), 1);
    canvas.rect(panel, color(spec.element("panel_background").get("fill"), null), border("panel_background"), 1);
    if (!spec.blank("panel_grid")) {
      Color grid = color(spec.element("panel_grid").get("color"), new Color(0xE9E9E9));
      double size = spec.element("panel_grid").get("size") instanceof Number n ? n.doubleValue() * STROKE : 1;
      for (double at : y.breaks) {
        canvas.polyline(new double[]{panel.getX(), panel.getMaxX()}, new double[]{py(at), py(at)}, grid, size, false);
      }
      if (!x.discrete) {
        for (double at : x.breaks) {
          canvas.polyline(new double[]{px(at), px(at)}, new double[]{panel.getY(), panel.getMaxY()}, grid, size, false);
        }
      }
    }
    for (PlotSpec.Layer layer : spec.layers) {
      canvas.clip(layer.geom.equals("text") ? null : panel);
      draw(canvas, layer);
    }
    canvas.clip(null);
    drawAxes(canvas);
    drawLegends(canvas, width);
  }

  /** The tooltip of the topmost drawn row under a point, or null. */
  public @Nullable String tipAt(double px, double py) {
    for (int i = targets.size() - 1; i >= 0; i--) {
      if (targets.get(i).area().contains(px, py)) return targets.get(i).tip();
    }
    return null;
  }

  // ---------------------------------------------------------------------------------------------
  // Layers

  private void draw(PlotCanvas canvas, PlotSpec.Layer layer) {
    switch (layer.geom) {
      case "rect" -> {
        for (int row = 0; row < layer.rows; row++) {
          if (!complete(layer, row)) continue;
          Rectangle2D area = box(x.position(layer.value("xmin", row)), x.position(layer.value("xmax", row)),
                                 y.position(layer.value("ymin", row)), y.position(layer.value("ymax", row)));
          canvas.rect(area, fill(layer, row), outline(layer, row), layer.number("size", 0.5) * STROKE);
          target(area, layer, row);
        }
      }
      case "bar" -> {
        Dodge dodge = new Dodge(layer);
        for (int row = 0; row < layer.rows; row++) {
          if (!complete(layer, row)) continue;
          double[] span = dodge.span(layer, row, layer.number("width", 0.9));
          Rectangle2D area = box(span[0], span[1], 0, y.position(layer.value("y", row)));
          canvas.rect(area, fill(layer, row), outline(layer, row), layer.number("size", 0.5) * STROKE);
          target(area, layer, row);
        }
      }
      case "text" -> {
        Dodge dodge = new Dodge(layer);
        Font font = new Font(layer.params.get("family") instanceof String family ? family : font("text").getFamily(), Font.PLAIN, 1)
          .deriveFont((float)(layer.number("size", 7) * TEXT));
        double hjust = justification(layer.params.get("hjust"), "left", "right");
        double vjust = justification(layer.params.get("vjust"), "bottom", "top");
        for (int row = 0; row < layer.rows; row++) {
          if (!complete(layer, row)) continue;
          double[] span = dodge.span(layer, row, 0);
          String label = text(layer.value("label", row));
          LineMetrics metrics = font.getLineMetrics(label.isEmpty() ? " " : label, context);
          double baseline = py(y.position(layer.value("y", row)) + layer.number("nudge_y", 0))
                            - metrics.getDescent() + vjust * (metrics.getAscent() + metrics.getDescent());
          canvas.text(label, px((span[0] + span[1]) / 2 + layer.number("nudge_x", 0)), baseline, hjust, font,
                      stroke(layer, row, textColor("text")), false);
        }
      }
      case "segment" -> {
        for (int row = 0; row < layer.rows; row++) {
          if (!complete(layer, row)) continue;
          // Among linetypes only "dashed" changes the stroke here; lets-plot also draws other
          // linetypes such as dotted and dotdash, which this stub draws solid.
          canvas.polyline(new double[]{px(x.position(layer.value("x", row))), px(x.position(layer.value("xend", row)))},
                          new double[]{py(y.position(layer.value("y", row))), py(y.position(layer.value("yend", row)))},
                          stroke(layer, row, INK), layer.number("size", 0.5) * STROKE,
                          "dashed".equals(layer.params.get("linetype")));
        }
      }
      case "step", "line" -> path(canvas, layer);
      case "point" -> {
        int shape = (int)layer.number("shape", 16);
        double radius = layer.number("size", 2) * POINT / 2;
        for (int row = 0; row < layer.rows; row++) {
          if (!complete(layer, row)) continue;
          double cx = px(x.position(layer.value("x", row)));
          double cy = py(y.position(layer.value("y", row)));
          Color ink = stroke(layer, row, INK);
          // Only shape 1 (hollow circle) and shape 21 (filled circle with an outline) are told
          // apart; every other shape code is drawn as a solid circle, unlike lets-plot, which also
          // draws squares, triangles, diamonds, crosses and other marks for its shape codes 0 to
          // 25.
          if (shape == 1) canvas.circle(cx, cy, radius, null, ink, 1.5);
          else if (shape == 21) canvas.circle(cx, cy, radius, fill(layer, row), ink, 1);
          else canvas.circle(cx, cy, radius, ink, null, 0);
          target(new Ellipse2D.Double(cx - radius - REACH, cy - radius - REACH, 2 * (radius + REACH), 2 * (radius + REACH)), layer, row);
        }
      }
      // Any geometry other than these six throws here, whereas lets-plot also draws geometries
      // such as area, histogram, boxplot and density.
      default -> throw new IllegalArgumentException("Unsupported geom: " + layer.geom);
    }
  }

  /** A line through the rows sorted by x, or a step with direction "hv" (along, then up) or "vh". */
  private void path(PlotCanvas canvas, PlotSpec.Layer layer) {
    int[] rows = IntStream.range(0, layer.rows).filter(row -> complete(layer, row)).boxed()
      .sorted(Comparator.comparingDouble(row -> x.position(layer.value("x", row)))).mapToInt(Integer::intValue).toArray();
    if (rows.length == 0) return;
    boolean step = layer.geom.equals("step");
    boolean vh = "vh".equals(layer.params.get("direction"));
    int n = rows.length;
    double[] xs = new double[step ? 2 * n - 1 : n];
    double[] ys = new double[xs.length];
    for (int i = 0; i < n; i++) {
      double cx = px(x.position(layer.value("x", rows[i])));
      double cy = py(y.position(layer.value("y", rows[i])));
      int at = step ? 2 * i : i;
      xs[at] = cx;
      ys[at] = cy;
      if (step && i > 0) {
        xs[at - 1] = vh ? xs[at - 2] : cx;
        ys[at - 1] = vh ? cy : ys[at - 2];
      }
    }
    // All complete rows of the layer form one polyline coloured by its leftmost row, whereas
    // lets-plot splits a line or step layer into a separate path per group, including the groups a
    // discrete colour mapping makes.
    canvas.polyline(xs, ys, stroke(layer, rows[0], INK), layer.number("size", 0.5) * STROKE, "dashed".equals(layer.params.get("linetype")));
    for (int i = 0; i < n; i++) {
      int at = step ? 2 * i : i;
      // A step row owns the run from its point to the next one; a line row the area around its point.
      double end = step && i + 1 < n ? xs[at + 2] : xs[at];
      double level = step && vh && i + 1 < n ? ys[at + 2] : ys[at];
      target(new Rectangle2D.Double(Math.min(xs[at], end) - REACH, level - REACH, Math.abs(end - xs[at]) + 2 * REACH, 2 * REACH),
             layer, rows[i]);
    }
  }

  private void target(Shape area, PlotSpec.Layer layer, int row) {
    String tip = layer.tooltip(row);
    if (tip != null) targets.add(new Target(area, tip));
  }

  /** Whether every position aesthetic of the row has a value the scales can place. */
  private boolean complete(PlotSpec.Layer layer, int row) {
    for (Map.Entry<String, String> aes : layer.mapping.entrySet()) {
      Axis axis = x.aesthetics.contains(aes.getKey()) ? x : y.aesthetics.contains(aes.getKey()) ? y : null;
      if (axis != null && !Double.isFinite(axis.position(layer.value(aes.getKey(), row)))) return false;
      if (aes.getKey().equals("label") && layer.value("label", row) == null) return false;
    }
    return true;
  }

  private Rectangle2D box(double x0, double x1, double y0, double y1) {
    double left = Math.min(px(x0), px(x1));
    double top = Math.min(py(y0), py(y1));
    return new Rectangle2D.Double(left, top, Math.abs(px(x1) - px(x0)), Math.abs(py(y1) - py(y0)));
  }

  private double px(double value) {
    return panel.getX() + (value - x.lo) / (x.hi - x.lo) * panel.getWidth();
  }

  private double py(double value) {
    return panel.getMaxY() - (value - y.lo) / (y.hi - y.lo) * panel.getHeight();
  }

  /** The fill of a row: the fill scale's (or constant) colour with the row's alpha. */
  private Color fill(PlotSpec.Layer layer, int row) {
    Color base = layer.maps("fill") ? aesthetics.get("fill").color(layer.value("fill", row))
                 : color(layer.params.get("fill"), layer.geom.equals("point") ? INK : new Color(0x8C8C8C));
    return alpha(base, layer, row);
  }

  /** The line or text colour of a row (alpha applied where the geometry has no fill). */
  private Color stroke(PlotSpec.Layer layer, int row, Color fallback) {
    Color base = layer.maps("color") ? aesthetics.get("color").color(layer.value("color", row)) : color(layer.params.get("color"), fallback);
    return layer.geom.equals("rect") || layer.geom.equals("bar") ? base : alpha(base, layer, row);
  }

  private @Nullable Color outline(PlotSpec.Layer layer, int row) {
    return layer.maps("color") || layer.params.get("color") != null ? stroke(layer, row, INK) : null;
  }

  private Color alpha(Color base, PlotSpec.Layer layer, int row) {
    double alpha = layer.maps("alpha") ? aesthetics.get("alpha").alpha(layer.value("alpha", row)) : layer.number("alpha", 1);
    return alpha >= 1 ? base : new Color(base.getRed(), base.getGreen(), base.getBlue(), (int)Math.round(255 * Math.max(0, alpha)));
  }

  /** "left"/"bottom" 0, "right"/"top" 1, centre 0.5, or a number. */
  private static double justification(@Nullable Object value, String zero, String one) {
    if (value instanceof Number number) return number.doubleValue();
    return zero.equals(value) ? 0 : one.equals(value) ? 1 : 0.5;
  }

  // ---------------------------------------------------------------------------------------------
  // Axes and legend

  private void drawAxes(PlotCanvas canvas) {
    Font axisFont = font("axis_text");
    Color axisColor = textColor("axis_text");
    Color lineColor = color(spec.element("axis_line").get("color"), INK);
    if (!spec.blank("axis_line")) {
      canvas.polyline(new double[]{panel.getX(), panel.getMaxX()}, new double[]{panel.getMaxY(), panel.getMaxY()}, lineColor, 1, false);
    }
    double line = lineHeight(axisFont);
    double ascent = axisFont.getLineMetrics("0", context).getAscent();
    for (int i = 0; i < x.breaks.size(); i++) {
      double at = px(x.breaks.get(i));
      if (!spec.blank("axis_ticks")) {
        canvas.polyline(new double[]{at, at}, new double[]{panel.getMaxY(), panel.getMaxY() + TICK},
                        color(spec.element("axis_ticks").get("color"), lineColor), 1, false);
      }
      if (!spec.blank("axis_text") && i % xLabelStep == 0) {
        canvas.text(x.labels.get(i), at, panel.getMaxY() + TICK + GAP + ascent, 0.5, axisFont, axisColor, false);
      }
    }
    if (!spec.blank("axis_text")) {
      for (int i = 0; i < y.breaks.size(); i += yLabelStep) {
        double middle = py(y.breaks.get(i)) + ascent / 2 - axisFont.getLineMetrics("0", context).getDescent() / 2;
        canvas.text(y.labels.get(i), panel.getX() - GAP, middle, 1, axisFont, axisColor, false);
      }
    }
    if (spec.blank("axis_title")) return;
    Font titleFont = font("axis_title");
    double titleAscent = titleFont.getLineMetrics("0", context).getAscent();
    if (!x.title.isEmpty()) {
      double base = panel.getMaxY() + TICK + (spec.blank("axis_text") ? 0 : GAP + line) + GAP + titleAscent;
      canvas.text(x.title, panel.getCenterX(), base, 0.5, titleFont, textColor("axis_title"), false);
    }
    if (!y.title.isEmpty()) {
      canvas.text(y.title, PAD + titleAscent, panel.getCenterY(), 0.5, titleFont, textColor("axis_title"), true);
    }
  }

  /** Every k-th label is shown, the smallest k at which neighbours do not overlap. */
  private int thinning(Axis axis, boolean horizontal) {
    Font font = font("axis_text");
    for (int step = 1; step < Math.max(2, axis.breaks.size()); step++) {
      boolean fits = true;
      for (int i = step; i < axis.breaks.size() && fits; i += step) {
        double distance = Math.abs(horizontal ? px(axis.breaks.get(i)) - px(axis.breaks.get(i - step))
                                              : py(axis.breaks.get(i)) - py(axis.breaks.get(i - step)));
        double needed = horizontal ? (width(axis.labels.get(i), font) + width(axis.labels.get(i - step), font)) / 2 + 2 * GAP
                                   : lineHeight(font);
        fits = distance >= needed;
      }
      if (fits) return step;
    }
    return Math.max(1, axis.breaks.size());
  }

  private void makeLegends() {
    // Of legend_position only "none" is read; any other value still puts the legends in a row
    // below the plot, whereas lets-plot places them on the right by default and honours the other
    // positions.
    if ("none".equals(spec.theme.get("legend_position"))) return;
    for (Aesthetic aesthetic : aesthetics.values()) {
      Object guide = spec.guides.get(aesthetic.aes);
      if ("none".equals(aesthetic.scale.get("guide")) || "none".equals(guide)) continue;
      Map<String, ?> override = PlotSpec.map(PlotSpec.map(guide instanceof Map<?, ?> ? guide : null, "guide").get("override_aes"), "override_aes");
      List<?> breaks = PlotSpec.list(aesthetic.scale.get("breaks"), "breaks");
      List<?> keys = breaks.isEmpty() ? aesthetic.levels : breaks;
      List<?> names = PlotSpec.list(aesthetic.scale.get("labels"), "labels");
      Legend legend = new Legend(aesthetic.title(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
      for (int i = 0; i < keys.size(); i++) {
        Object key = keys.get(i);
        int named = breaks.isEmpty() ? aesthetic.levels.indexOf(String.valueOf(key)) : i;
        legend.labels().add(named >= 0 && named < names.size() ? text(names.get(named)) : text(key));
        Color base = override.get("fill") != null ? color(override.get("fill"), NA)
                     : aesthetic.aes.equals("alpha") ? NA : aesthetic.color(key);
        double alpha = aesthetic.aes.equals("alpha") ? aesthetic.alpha(key) : 1;
        legend.fills().add(alpha >= 1 ? base : new Color(base.getRed(), base.getGreen(), base.getBlue(), (int)Math.round(255 * alpha)));
        legend.strokes().add(override.get("color") != null ? color(override.get("color"), null) : null);
      }
      if (!keys.isEmpty()) legends.add(legend);
    }
  }

  /** The width of one legend laid out in a row. */
  private double legendWidth(Legend legend) {
    Font font = font("legend_text");
    double width = legend.title().isEmpty() ? 0 : width(legend.title(), font("legend_title")) + 2 * GAP;
    for (String label : legend.labels()) width += KEY + GAP + width(label, font) + 3 * GAP;
    return width - 3 * GAP;
  }

  /** Legends sit side by side below the axis title, or one per row when they do not fit side by side. */
  private double legendHeight(double width) {
    if (legends.isEmpty()) return 0;
    double row = Math.max(KEY, lineHeight(font("legend_text"))) + GAP;
    return GAP + row * (legendsFitInRow(width) ? 1 : legends.size());
  }

  private boolean legendsFitInRow(double width) {
    return legends.stream().mapToDouble(this::legendWidth).sum() + 6 * GAP * (legends.size() - 1) <= width - 2 * PAD;
  }

  private void drawLegends(PlotCanvas canvas, double width) {
    if (legends.isEmpty()) return;
    Font font = font("legend_text");
    double row = Math.max(KEY, lineHeight(font)) + GAP;
    boolean oneRow = legendsFitInRow(width);
    double top = panel.getMaxY() + TICK + (spec.blank("axis_text") ? 0 : GAP + lineHeight(font("axis_text")))
                 + (x.title.isEmpty() || spec.blank("axis_title") ? 0 : lineHeight(font("axis_title")) + GAP) + GAP;
    double total = legends.stream().mapToDouble(this::legendWidth).sum() + 6 * GAP * (legends.size() - 1);
    double left = oneRow ? (width - total) / 2 : 0;
    double ascent = font.getLineMetrics("0", context).getAscent();
    double descent = font.getLineMetrics("0", context).getDescent();
    for (Legend legend : legends) {
      if (!oneRow) left = (width - legendWidth(legend)) / 2;
      double middle = top + row / 2;
      double baseline = middle + (ascent - descent) / 2;
      if (!legend.title().isEmpty()) {
        canvas.text(legend.title(), left, baseline, 0, font("legend_title"), textColor("legend_title"), false);
        left += width(legend.title(), font("legend_title")) + 2 * GAP;
      }
      for (int i = 0; i < legend.labels().size(); i++) {
        canvas.rect(new Rectangle2D.Double(left, middle - KEY / 2, KEY, KEY), legend.fills().get(i), legend.strokes().get(i), 1);
        left += KEY + GAP;
        canvas.text(legend.labels().get(i), left, baseline, 0, font, textColor("legend_text"), false);
        left += width(legend.labels().get(i), font) + 3 * GAP;
      }
      left += 3 * GAP;
      if (!oneRow) top += row;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Theme and text

  /** A theme text element's font: its family and size, else those of "text" (size in pixels). */
  private Font font(String element) {
    Map<String, ?> own = spec.element(element);
    Map<String, ?> text = spec.element("text");
    Object family = own.get("family") != null ? own.get("family") : text.get("family");
    Object size = own.get("size") != null ? own.get("size") : text.get("size");
    return new Font(family instanceof String name ? name : Font.SANS_SERIF, Font.PLAIN, 1)
      .deriveFont(size instanceof Number number ? number.floatValue() : 12f);
  }

  private Color textColor(String element) {
    Object own = spec.element(element).get("color");
    return color(own != null ? own : spec.element("text").get("color"), INK);
  }

  /** The border of a background element, drawn only where it differs from its fill. */
  private @Nullable Color border(String element) {
    Object stroke = spec.element(element).get("color");
    return stroke == null || stroke.equals(spec.element(element).get("fill")) ? null : color(stroke, null);
  }

  private static Color color(@Nullable Object value, Color fallback) {
    return value == null ? fallback : PlotSpec.color(value);
  }

  private double width(String text, Font font) {
    return font.getStringBounds(text, context).getWidth();
  }

  private double lineHeight(Font font) {
    LineMetrics metrics = font.getLineMetrics("0", context);
    return metrics.getAscent() + metrics.getDescent();
  }

  private static String text(@Nullable Object value) {
    return value instanceof Number number ? format(number.doubleValue()) : String.valueOf(value);
  }

  private static String format(double value) {
    if (value == Math.rint(value) && Math.abs(value) < 1e15) return Long.toString((long)value);
    return new BigDecimal(value).round(new MathContext(6)).stripTrailingZeros().toPlainString();
  }

  // ---------------------------------------------------------------------------------------------
  // Scales

  /** A position scale: continuous over numbers, or discrete over words (positions 0, 1, …). */
  private final class Axis {
    final List<String> aesthetics;
    final Map<String, ?> scale;
    final boolean discrete;
    final List<String> levels = new ArrayList<>();
    final List<Double> breaks = new ArrayList<>();
    final List<String> labels = new ArrayList<>();
    final String title;
    double lo;
    double hi;

    Axis(String aes, List<String> aesthetics) {
      this.aesthetics = aesthetics;
      scale = spec.scales.getOrDefault(aes, Map.of());
      List<?> limits = PlotSpec.list(scale.get("limits"), aes + " limits");
      List<Object> values = new ArrayList<>();
      String column = null;
      boolean bars = false;
      for (PlotSpec.Layer layer : spec.layers) {
        bars |= layer.geom.equals("bar") && aes.equals("y");
        for (String one : aesthetics) {
          if (layer.maps(one)) {
            if (column == null) column = layer.mapping.get(one);
            for (int row = 0; row < layer.rows; row++) values.add(layer.value(one, row));
          }
          else if (!layer.geom.equals("text") && layer.params.get(one) != null) {
            values.add(layer.params.get(one));
          }
        }
      }
      discrete = limits.stream().anyMatch(value -> value instanceof String)
                 || values.stream().anyMatch(value -> value != null && !(value instanceof Number));
      List<?> expand = PlotSpec.list(scale.get("expand"), aes + " expand");
      double multiply = !expand.isEmpty() ? ((Number)expand.get(0)).doubleValue() : discrete ? 0 : 0.05;
      double add = expand.size() > 1 ? ((Number)expand.get(1)).doubleValue() : discrete ? 0.6 : 0;
      List<?> givenBreaks = PlotSpec.list(scale.get("breaks"), aes + " breaks");
      List<?> givenLabels = PlotSpec.list(scale.get("labels"), aes + " labels");
      if (discrete) {
        for (Object value : limits.isEmpty() ? values : limits) {
          if (value != null && !levels.contains(String.valueOf(value))) levels.add(String.valueOf(value));
        }
        lo = 0;
        hi = Math.max(0, levels.size() - 1);
        List<?> keys = givenBreaks.isEmpty() ? levels : givenBreaks;
        for (int i = 0; i < keys.size(); i++) {
          int at = levels.indexOf(String.valueOf(keys.get(i)));
          if (at < 0) continue;
          breaks.add((double)at);
          labels.add(i < givenLabels.size() ? text(givenLabels.get(i)) : text(keys.get(i)));
        }
      }
      else {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (Object value : values) {
          if (value instanceof Number number && Double.isFinite(number.doubleValue())) {
            min = Math.min(min, number.doubleValue());
            max = Math.max(max, number.doubleValue());
          }
        }
        if (bars) {
          min = Math.min(min, 0);
          max = Math.max(max, 0);
        }
        if (limits.size() == 2 && limits.get(0) instanceof Number low) min = low.doubleValue();
        if (limits.size() == 2 && limits.get(1) instanceof Number high) max = high.doubleValue();
        if (!(min <= max)) {
          min = 0;
          max = 1;
        }
        if (min == max) {
          min -= 0.5;
          max += 0.5;
        }
        lo = min;
        hi = max;
        if (givenBreaks.isEmpty()) {
          for (double at : niceTicks(min, max)) {
            breaks.add(at);
            labels.add(format(at));
          }
        }
        for (int i = 0; i < givenBreaks.size(); i++) {
          breaks.add(((Number)givenBreaks.get(i)).doubleValue());
          labels.add(givenLabels.size() == givenBreaks.size() ? text(givenLabels.get(i)) : text(givenBreaks.get(i)));
        }
      }
      double span = hi - lo;
      lo -= span * multiply + add;
      hi += span * multiply + add;
      if (!(hi > lo)) {
        lo -= 0.5;
        hi += 0.5;
      }
      double tolerance = (hi - lo) * 1e-9;
      for (int i = breaks.size() - 1; i >= 0; i--) {
        if (breaks.get(i) < lo - tolerance || breaks.get(i) > hi + tolerance) {
          breaks.remove(i);
          labels.remove(i);
        }
      }
      title = scale.containsKey("name") ? text(scale.get("name")) : column == null ? "" : column;
    }

    /** The position of a data value on this axis; NaN when it has none. */
    double position(@Nullable Object value) {
      if (value == null) return Double.NaN;
      if (discrete) {
        int at = levels.indexOf(String.valueOf(value));
        return at < 0 ? Double.NaN : at;
      }
      if (value instanceof Number number) return number.doubleValue();
      throw new IllegalArgumentException("Not a number on a continuous scale: " + value);
    }
  }

  /** About five round ticks (1, 2, 5 × 10ⁿ apart) inside [min, max]. */
  private static List<Double> niceTicks(double min, double max) {
    double raw = (max - min) / 5;
    double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
    double norm = raw / magnitude;
    double step = (norm <= 1 ? 1 : norm <= 2 ? 2 : norm <= 5 ? 5 : 10) * magnitude;
    List<Double> ticks = new ArrayList<>();
    for (double at = Math.ceil(min / step - 1e-9) * step; at <= max + step * 1e-9; at += step) ticks.add(Math.round(at / step) * step);
    return ticks;
  }

  /** A non-position aesthetic (fill, color, alpha): manual values by level, or a default palette or ramp. */
  private final class Aesthetic {
    final String aes;
    final Map<String, ?> scale;
    final List<String> levels = new ArrayList<>();
    final List<?> values;
    String column;

    Aesthetic(String aes) {
      this.aes = aes;
      scale = spec.scales.getOrDefault(aes, Map.of());
      values = PlotSpec.list(scale.get("values"), aes + " values");
      List<?> limits = PlotSpec.list(scale.get("limits"), aes + " limits");
      for (Object limit : limits) levels.add(String.valueOf(limit));
      for (PlotSpec.Layer layer : spec.layers) {
        if (!layer.maps(aes)) continue;
        if (column == null) column = layer.mapping.get(aes);
        for (int row = 0; row < layer.rows && limits.isEmpty(); row++) {
          String value = String.valueOf(layer.value(aes, row));
          if (!levels.contains(value)) levels.add(value);
        }
      }
    }

    String title() {
      return scale.containsKey("name") ? text(scale.get("name")) : column;
    }

    private @Nullable Object value(@Nullable Object data) {
      int at = levels.indexOf(String.valueOf(data));
      if (at < 0) return null;
      if (!values.isEmpty()) return at < values.size() ? values.get(at) : null;
      if (aes.equals("alpha")) return levels.size() < 2 ? 1.0 : 0.3 + 0.7 * at / (levels.size() - 1);
      return PALETTE[at % PALETTE.length];
    }

    Color color(@Nullable Object data) {
      Object value = value(data);
      return value == null ? NA : PlotSpec.color(value);
    }

    double alpha(@Nullable Object data) {
      return value(data) instanceof Number number ? number.doubleValue() : 1;
    }
  }

  /**
   * The horizontal span of a row: the bar of the given width around x, or with position dodge the
   * row's own slot among the groups at that x (bars side by side, text over its bar).
   */
  private final class Dodge {
    final double width;
    final List<String> groups = new ArrayList<>();
    final @Nullable String by;

    Dodge(PlotSpec.Layer layer) {
      Object position = layer.params.get("position");
      boolean dodge = "dodge".equals(position) || position instanceof Map<?, ?> map && "dodge".equals(map.get("name"));
      width = position instanceof Map<?, ?> map && map.get("width") instanceof Number number ? number.doubleValue() : 0.9;
      by = !dodge ? null : layer.maps("group") ? "group" : layer.maps("fill") ? "fill" : null;
      for (int row = 0; by != null && row < layer.rows; row++) {
        String group = String.valueOf(layer.value(by, row));
        if (!groups.contains(group)) groups.add(group);
      }
    }

    double[] span(PlotSpec.Layer layer, int row, double plain) {
      double at = x.position(layer.value("x", row));
      if (by == null || groups.size() < 2) return new double[]{at - plain / 2, at + plain / 2};
      double slot = width / groups.size();
      double left = at - width / 2 + groups.indexOf(String.valueOf(layer.value(by, row))) * slot;
      return new double[]{left, left + slot};
    }
  }

  private record Target(Shape area, String tip) {
  }

  private record Legend(String title, List<String> labels, List<Color> fills, List<@Nullable Color> strokes) {
  }
}
