/*
 * Stand-in part of the lets-plot library, for running the plug-in without the IDE. The drawing
 * surface PlotPainter draws on, with two implementations that produce the same picture: Java2D
 * (Swing components and PNG images) and SVG text. Also holds the two exports: a spec drawn into an
 * SVG document or into PNG bytes at a given size.
 */
package standin.plot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A surface to draw a plot on, in pixels with y growing downwards. */
public interface PlotCanvas {
  /** How text is measured for layout on this surface. */
  @NotNull FontRenderContext fontContext();

  /** Clips what follows to a rectangle, or lifts the clip with null. */
  void clip(@Nullable Rectangle2D area);

  void rect(@NotNull Rectangle2D area, @Nullable Color fill, @Nullable Color stroke, double strokeWidth);

  /** An open polyline through the points (xs[i], ys[i]). */
  void polyline(double @NotNull [] xs, double @NotNull [] ys, @NotNull Color color, double width, boolean dashed);

  void circle(double cx, double cy, double radius, @Nullable Color fill, @Nullable Color stroke, double strokeWidth);

  /**
   * Text with its baseline at y; anchor 0 starts it at x, 0.5 centres it, 1 ends it there. A
   * vertical text reads bottom to top, turned around (x, y).
   */
  void text(@NotNull String text, double x, double y, double anchor, @NotNull Font font, @NotNull Color color, boolean vertical);

  /** The plot drawn as a complete SVG document of the given size in pixels. */
  static @NotNull String svg(@NotNull PlotSpec spec, double width, double height) {
    Svg svg = new Svg(width, height);
    new PlotPainter(spec).paint(svg, width, height);
    return svg.finish();
  }

  /** The plot drawn as PNG bytes; the image has scale × the given size in pixels. */
  static byte @NotNull [] png(@NotNull PlotSpec spec, double width, double height, double scale) {
    int pixelWidth = (int)Math.ceil(width * scale);
    int pixelHeight = (int)Math.ceil(height * scale);
    BufferedImage image = new BufferedImage(Math.max(1, pixelWidth), Math.max(1, pixelHeight), BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = image.createGraphics();
    try {
      graphics.scale(scale, scale);
      new PlotPainter(spec).paint(new Java2D(graphics), width, height);
    }
    finally {
      graphics.dispose();
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, "png", bytes);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return bytes.toByteArray();
  }

  /** Draws on a Graphics2D, anti-aliased. */
  final class Java2D implements PlotCanvas {
    private final Graphics2D graphics;
    private final @Nullable Shape initialClip;

    public Java2D(@NotNull Graphics2D graphics) {
      this.graphics = graphics;
      initialClip = graphics.getClip();
      graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
      graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    @Override
    public @NotNull FontRenderContext fontContext() {
      return graphics.getFontRenderContext();
    }

    @Override
    public void clip(@Nullable Rectangle2D area) {
      graphics.setClip(initialClip);
      if (area != null) graphics.clip(area);
    }

    @Override
    public void rect(@NotNull Rectangle2D area, @Nullable Color fill, @Nullable Color stroke, double strokeWidth) {
      fillAndStroke(area, fill, stroke, strokeWidth);
    }

    @Override
    public void polyline(double @NotNull [] xs, double @NotNull [] ys, @NotNull Color color, double width, boolean dashed) {
      if (xs.length == 0) return;
      Path2D path = new Path2D.Double();
      path.moveTo(xs[0], ys[0]);
      for (int i = 1; i < xs.length; i++) path.lineTo(xs[i], ys[i]);
      graphics.setColor(color);
      graphics.setStroke(stroke(width, dashed));
      graphics.draw(xs.length == 1 ? new Line2D.Double(xs[0], ys[0], xs[0], ys[0]) : path);
    }

    @Override
    public void circle(double cx, double cy, double radius, @Nullable Color fill, @Nullable Color stroke, double strokeWidth) {
      fillAndStroke(new Ellipse2D.Double(cx - radius, cy - radius, 2 * radius, 2 * radius), fill, stroke, strokeWidth);
    }

    @Override
    public void text(@NotNull String text, double x, double y, double anchor, @NotNull Font font, @NotNull Color color,
                     boolean vertical) {
      AffineTransform saved = graphics.getTransform();
      graphics.translate(x, y);
      if (vertical) graphics.rotate(-Math.PI / 2);
      graphics.setFont(font);
      graphics.setColor(color);
      double width = font.getStringBounds(text, graphics.getFontRenderContext()).getWidth();
      graphics.drawString(text, (float)(-width * anchor), 0f);
      graphics.setTransform(saved);
    }

    private void fillAndStroke(Shape shape, @Nullable Color fill, @Nullable Color stroke, double strokeWidth) {
      if (fill != null) {
        graphics.setColor(fill);
        graphics.fill(shape);
      }
      if (stroke != null && strokeWidth > 0) {
        graphics.setColor(stroke);
        graphics.setStroke(stroke(strokeWidth, false));
        graphics.draw(shape);
      }
    }

    private static BasicStroke stroke(double width, boolean dashed) {
      float w = (float)width;
      return dashed
             ? new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, new float[]{3 * w + 2, 2 * w + 2}, 0f)
             : new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    }
  }

  /** Writes SVG elements; text is measured with the JDK's fonts so the layout matches the Java2D one. */
  final class Svg implements PlotCanvas {
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);
    private final StringBuilder out = new StringBuilder();
    private int clips;
    private boolean clipped;

    Svg(double width, double height) {
      out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        .append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(n(width)).append("\" height=\"").append(n(height))
        .append("\" viewBox=\"0 0 ").append(n(width)).append(' ').append(n(height)).append("\">\n");
    }

    String finish() {
      clip(null);
      return out.append("</svg>\n").toString();
    }

    @Override
    public @NotNull FontRenderContext fontContext() {
      return CONTEXT;
    }

    @Override
    public void clip(@Nullable Rectangle2D area) {
      if (clipped) out.append("</g>\n");
      clipped = area != null;
      if (area == null) return;
      String id = "clip" + ++clips;
      out.append("<clipPath id=\"").append(id).append("\"><rect x=\"").append(n(area.getX())).append("\" y=\"").append(n(area.getY()))
        .append("\" width=\"").append(n(area.getWidth())).append("\" height=\"").append(n(area.getHeight())).append("\"/></clipPath>\n")
        .append("<g clip-path=\"url(#").append(id).append(")\">\n");
    }

    @Override
    public void rect(@NotNull Rectangle2D area, @Nullable Color fill, @Nullable Color stroke, double strokeWidth) {
      out.append("<rect x=\"").append(n(area.getX())).append("\" y=\"").append(n(area.getY())).append("\" width=\"")
        .append(n(area.getWidth())).append("\" height=\"").append(n(area.getHeight())).append('"');
      paint(fill, stroke, strokeWidth, false);
    }

    @Override
    public void polyline(double @NotNull [] xs, double @NotNull [] ys, @NotNull Color color, double width, boolean dashed) {
      if (xs.length == 0) return;
      out.append("<polyline points=\"");
      for (int i = 0; i < xs.length; i++) out.append(i == 0 ? "" : " ").append(n(xs[i])).append(',').append(n(ys[i]));
      out.append('"');
      paint(null, color, width, dashed);
    }

    @Override
    public void circle(double cx, double cy, double radius, @Nullable Color fill, @Nullable Color stroke, double strokeWidth) {
      out.append("<circle cx=\"").append(n(cx)).append("\" cy=\"").append(n(cy)).append("\" r=\"").append(n(radius)).append('"');
      paint(fill, stroke, strokeWidth, false);
    }

    @Override
    public void text(@NotNull String text, double x, double y, double anchor, @NotNull Font font, @NotNull Color color,
                     boolean vertical) {
      out.append("<text x=\"").append(n(x)).append("\" y=\"").append(n(y)).append('"');
      if (vertical) out.append(" transform=\"rotate(-90 ").append(n(x)).append(' ').append(n(y)).append(")\"");
      out.append(" text-anchor=\"").append(anchor < 0.25 ? "start" : anchor > 0.75 ? "end" : "middle").append('"')
        .append(" font-family=\"").append(escape(font.getFamily())).append(", sans-serif\" font-size=\"").append(n(font.getSize2D()))
        .append('"').append(" fill=\"").append(hex(color)).append('"');
      if (color.getAlpha() < 255) out.append(" fill-opacity=\"").append(n(color.getAlpha() / 255.0)).append('"');
      out.append('>').append(escape(text)).append("</text>\n");
    }

    private void paint(@Nullable Color fill, @Nullable Color stroke, double strokeWidth, boolean dashed) {
      out.append(" fill=\"").append(fill == null ? "none" : hex(fill)).append('"');
      if (fill != null && fill.getAlpha() < 255) out.append(" fill-opacity=\"").append(n(fill.getAlpha() / 255.0)).append('"');
      if (stroke != null && strokeWidth > 0) {
        out.append(" stroke=\"").append(hex(stroke)).append("\" stroke-width=\"").append(n(strokeWidth)).append('"')
          .append(" stroke-linejoin=\"round\"");
        if (stroke.getAlpha() < 255) out.append(" stroke-opacity=\"").append(n(stroke.getAlpha() / 255.0)).append('"');
        if (dashed) out.append(" stroke-dasharray=\"").append(n(3 * strokeWidth + 2)).append(' ').append(n(2 * strokeWidth + 2)).append('"');
        else out.append(" stroke-linecap=\"round\"");
      }
      out.append("/>\n");
    }

    private static String hex(Color color) {
      return String.format("#%06X", color.getRGB() & 0xFFFFFF);
    }

    private static String n(double value) {
      String text = String.format(Locale.ROOT, "%.2f", value);
      text = text.contains(".") ? text.replaceAll("0+$", "").replaceAll("\\.$", "") : text;
      return "-0".equals(text) ? "0" : text;
    }

    private static String escape(String text) {
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
  }
}
