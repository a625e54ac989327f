/*
 * Stand-in for the platform class com.intellij.icons.AllIcons, for running the plug-in without the
 * IDE. Only the icons the plug-in shows, drawn as small plain 16×16 glyphs with Java2D in the
 * colours of the current look and feel.
 */
package com.intellij.icons;

import com.intellij.ui.JBColor;
import com.intellij.util.ui.JBUI;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.util.function.Consumer;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/** The icons of the platform used by the plug-in, grouped as the platform groups them. */
public final class AllIcons {
  private static final Color GREY = new JBColor(0x6C707E, 0xCED0D6);
  private static final Color RED = new JBColor(0xDB3B4B, 0xDB5C5C);
  private static final Color ORANGE = new JBColor(0xE0A030, 0xF2C55C);
  private static final Color GREEN = new JBColor(0x208A3C, 0x5FB865);
  private static final Color BLUE = new JBColor(0x3574F0, 0x548AF7);

  private AllIcons() {
  }

  /** Icons of actions. */
  public static final class Actions {
    public static final @NotNull Icon Cancel = glyph(GREY, g -> {
      g.drawLine(4, 4, 12, 12);
      g.drawLine(12, 4, 4, 12);
    });
    public static final @NotNull Icon Checked = glyph(GREY, g -> g.drawPolyline(new int[] {3, 7, 13}, new int[] {8, 12, 4}, 3));
    public static final @NotNull Icon Collapseall = glyph(GREY, g -> {
      g.drawRect(2, 2, 12, 12);
      g.drawLine(5, 8, 11, 8);
    });
    public static final @NotNull Icon Expandall = glyph(GREY, g -> {
      g.drawRect(2, 2, 12, 12);
      g.drawLine(5, 8, 11, 8);
      g.drawLine(8, 5, 8, 11);
    });
    public static final @NotNull Icon Diff = glyph(GREY, g -> {
      g.drawRect(1, 2, 8, 10);
      g.setColor(BLUE);
      g.drawRect(6, 5, 8, 10);
    });
    public static final @NotNull Icon Dump = glyph(GREY, g -> {
      g.drawRect(2, 2, 12, 12);
      g.drawLine(8, 4, 8, 10);
      g.drawPolyline(new int[] {5, 8, 11}, new int[] {7, 10, 7}, 3);
      g.drawLine(5, 12, 11, 12);
    });
    public static final @NotNull Icon GroupBy = glyph(GREY, g -> {
      g.drawPolyline(new int[] {4, 2, 2, 4}, new int[] {2, 2, 14, 14}, 4);
      for (int y = 4; y <= 12; y += 4) {
        g.drawLine(6, y, 14, y);
      }
    });
    public static final @NotNull Icon Refresh = glyph(GREY, AllIcons::circularArrow);
    public static final @NotNull Icon Rerun = glyph(GREEN, AllIcons::circularArrow);
    public static final @NotNull Icon Show = glyph(GREY, g -> {
      g.drawOval(1, 4, 14, 8);
      g.fillOval(6, 6, 4, 4);
    });

    private Actions() {
    }
  }

  /** General-purpose icons. */
  public static final class General {
    public static final @NotNull Icon ArrowDown = glyph(GREY, g -> g.fillPolygon(new Polygon(new int[] {4, 12, 8}, new int[] {6, 6, 11}, 3)));
    public static final @NotNull Icon ArrowUp = glyph(GREY, g -> g.fillPolygon(new Polygon(new int[] {4, 12, 8}, new int[] {10, 10, 5}, 3)));
    /** A right-pointing triangle, the collapsed state of a tree node. */
    public static final @NotNull Icon ArrowRight = glyph(GREY, g -> g.fillPolygon(new Polygon(new int[] {6, 6, 11}, new int[] {4, 12, 8}, 3)));
    public static final @NotNull Icon AutoscrollToSource = glyph(GREY, g -> {
      g.drawRect(7, 2, 7, 12);
      g.drawLine(1, 8, 10, 8);
      g.drawPolyline(new int[] {7, 10, 7}, new int[] {5, 8, 11}, 3);
    });
    public static final @NotNull Icon Error = glyph(RED, g -> {
      g.fillOval(1, 1, 14, 14);
      exclamation(g, Color.WHITE, 4);
    });
    public static final @NotNull Icon Filter = glyph(GREY, g -> g.drawPolygon(new int[] {2, 14, 9, 9, 7, 7}, new int[] {3, 3, 8, 14, 13, 8}, 6));
    public static final @NotNull Icon Settings = glyph(GREY, g -> {
      for (int i = 0; i < 8; i++) {
        double angle = Math.PI / 4 * i;
        g.drawLine((int) Math.round(8 + 5 * Math.cos(angle)), (int) Math.round(8 + 5 * Math.sin(angle)),
            (int) Math.round(8 + 7 * Math.cos(angle)), (int) Math.round(8 + 7 * Math.sin(angle)));
      }
      g.drawOval(3, 3, 10, 10);
      g.drawOval(6, 6, 4, 4);
    });
    public static final @NotNull Icon Warning = glyph(ORANGE, g -> {
      g.fillPolygon(new Polygon(new int[] {8, 15, 1}, new int[] {1, 14, 14}, 3));
      exclamation(g, Color.WHITE, 5);
    });

    private General() {
    }
  }

  /** Icons of tree nodes. */
  public static final class Nodes {
    /** The icon of a module (ModuleType's). */
    public static final @NotNull Icon Module = glyph(BLUE, g -> {
      g.drawRect(2, 3, 12, 10);
      g.drawLine(2, 6, 14, 6);
    });
    public static final @NotNull Icon Package = glyph(GREY, g -> g.drawPolygon(new int[] {1, 6, 8, 15, 15, 1}, new int[] {3, 3, 5, 5, 13, 13}, 6));

    private Nodes() {
    }
  }

  /** Icons of list and table toolbars. */
  public static final class ToolbarDecorator {
    public static final @NotNull Icon Export = glyph(GREY, g -> {
      g.drawPolyline(new int[] {6, 2, 2, 14, 14, 10}, new int[] {6, 6, 14, 14, 6, 6}, 6);
      g.drawLine(8, 1, 8, 10);
      g.drawPolyline(new int[] {5, 8, 11}, new int[] {4, 1, 4}, 3);
    });

    private ToolbarDecorator() {
    }
  }

  /** Icons of version control. */
  public static final class Vcs {
    public static final @NotNull Icon History = glyph(GREY, g -> {
      g.drawOval(1, 1, 14, 14);
      g.drawPolyline(new int[] {8, 8, 11}, new int[] {4, 8, 10}, 3);
    });

    private Vcs() {
    }
  }

  private static void circularArrow(@NotNull Graphics2D g) {
    g.draw(new Arc2D.Double(2, 2, 12, 12, 60, 270, Arc2D.OPEN));
    g.fillPolygon(new Polygon(new int[] {9, 15, 13}, new int[] {1, 2, 7}, 3));
  }

  private static void exclamation(@NotNull Graphics2D g, @NotNull Color color, int top) {
    g.setColor(color);
    g.drawLine(8, top, 8, 9);
    g.fillRect(7, 11, 2, 2);
  }

  /**
   * Each icon in this stub is drawn by code on a 16×16 grid and scaled with JBUI.scale. The
   * platform's AllIcons instead loads its icons as images from SVG resources, so these glyphs only
   * roughly resemble the IDE's icons.
   */
  private static @NotNull Icon glyph(@NotNull Color color, @NotNull Consumer<Graphics2D> painter) {
    return new Glyph(color, painter);
  }

  /** An icon painted by a function on a 16×16 grid, scaled to the screen. */
  private static final class Glyph implements Icon {
    private final Color color;
    private final Consumer<Graphics2D> painter;

    Glyph(@NotNull Color color, @NotNull Consumer<Graphics2D> painter) {
      this.color = color;
      this.painter = painter;
    }

    @Override
    public void paintIcon(Component c, Graphics graphics, int x, int y) {
      Graphics2D g = (Graphics2D) graphics.create();
      try {
        g.translate(x, y);
        double scale = JBUI.scale(16) / 16.0;
        g.scale(scale, scale);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(c != null && !c.isEnabled() ? new Color(color.getRed(), color.getGreen(), color.getBlue(), 110) : color);
        painter.accept(g);
      } finally {
        g.dispose();
      }
    }

    @Override
    public int getIconWidth() {
      return JBUI.scale(16);
    }

    @Override
    public int getIconHeight() {
      return JBUI.scale(16);
    }
  }
}
