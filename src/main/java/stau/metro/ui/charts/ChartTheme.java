/*
 * Holds the chart palette as light/dark JBColor pairs and converts colors into the forms the
 * charts need. These are Swing colors for bands, limit rulers and treemap fills, six-digit hex
 * strings for the charting library, and a lets-plot theme map built from the IDE's current
 * background, text color and label font. textOn picks black or white label ink for any fill by
 * comparing WCAG contrast ratios computed from relative luminance. Everything is static and read
 * on each call, so colors resolve against the theme active at that moment.
 */
package stau.metro.ui.charts;

import com.intellij.ui.JBColor;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import stau.metro.profile.ThresholdLevel;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.Severity;

public final class ChartTheme {

  /** Inside all limits. */
  private static final JBColor INSIDE = new JBColor(0x6B8BA4, 0x6F8FA8);

  /** Amber carries the warning. */
  private static final JBColor WARNING = new JBColor(0xE0A030, 0xE0A030);

  /** The warning limit as a ruler. */
  private static final JBColor WARNING_LINE = new JBColor(0x946200, 0xE0A030);

  /** The error zone and the error limit as a ruler. */
  private static final JBColor ERROR = new JBColor(0xD04040, 0xDB5C5C);

  /** Axes and ticks. */
  private static final JBColor AXIS = new JBColor(0xC9CCD6, 0x6F737A);

  /** Grid lines. */
  private static final JBColor GRID = new JBColor(0xEBECF0, 0x43454A);

  /** The tooltip card. */
  private static final JBColor TOOLTIP = new JBColor(0xFFFFFF, 0x3C3F41);

  /** The text size of the chart theme. */
  private static final int TEXT_SIZE = 12;

  /** The five-step ramp for the treemap's quantile fills, light to dark. */
  private static final JBColor[] TONES = {
    new JBColor(0x91B1CC, 0x4F7191),
    new JBColor(0x7297B8, 0x668AAC),
    new JBColor(0x547EA2, 0x7FA3C5),
    new JBColor(0x38658C, 0x9BBCDA),
    new JBColor(0x1C4C75, 0xBCD6EE),
  };

  /** An element without a value. */
  private static final JBColor NO_VALUE = new JBColor(0xA4A8AF, 0x60636A);

  /** The color a zone is drawn in. */
  public static @NotNull Color color(final @NotNull Severity zone) {
    return switch (zone) {
      case WARNING -> WARNING;
      case ERROR -> ERROR;
      // A value outside any band is painted like one inside all limits, so NONE and OK look alike.
      case OK, NONE -> INSIDE;
    };
  }

  /** What a treemap fill means as a color. */
  static @NotNull Color color(final @NotNull MapFill fill) {
    return switch (fill) {
      // The band fills reuse the zone colors so the treemap agrees with the other charts; Q1 to Q5
      // index TONES in order.
      case INSIDE -> color(Severity.OK);
      case WARNING -> color(Severity.WARNING);
      case ERROR -> color(Severity.ERROR);
      case Q1 -> TONES[0];
      case Q2 -> TONES[1];
      case Q3 -> TONES[2];
      case Q4 -> TONES[3];
      case Q5 -> TONES[4];
      case NO_VALUE -> NO_VALUE;
    };
  }

  /**
   * The ink for a label on this fill: black or white, whichever has the higher WCAG contrast
   * against it.
   */
  static @NotNull Color textOn(final @NotNull Color fill) {
    final double luminance = luminance(fill);
    // Contrast with black is (L+0.05)/0.05 and with white 1.05/(L+0.05). Black wins when (L+0.05)²
    // ≥ 0.05·1.05, the constant here, which means L at or above about 0.179. White (L=1) gets
    // black ink, and black (L=0) gets white ink.
    return (luminance + 0.05) * (luminance + 0.05) >= 0.052500000000000005
        ? Color.BLACK
        : Color.WHITE;
  }

  private static double luminance(final Color color) {
    // WCAG relative-luminance weights for red, green and blue; they sum to 1, so the result lies
    // between 0 and 1.
    final double[] weights = {0.2126, 0.7152, 0.0722};
    final int[] channels = {color.getRed(), color.getGreen(), color.getBlue()};
    double luminance = 0;
    for (int channel = 0; channel < channels.length; channel++) {
      double value = channels[channel] / 255.0;
      // Undoes the sRGB gamma: a linear segment at or below 0.03928 and the 2.4-power curve above
      // it, so a channel of 255 gives exactly 1.
      value = value <= 0.03928 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
      luminance += weights[channel] * value;
    }
    return luminance;
  }

  /** The color a drawn limit takes: the warning ruler amber, the error ruler red. */
  public static @NotNull Color limitColor(final @NotNull Limit limit) {
    // Any level other than WARNING draws in the error red.
    return limit.level() == ThresholdLevel.WARNING ? WARNING_LINE : ERROR;
  }

  /** A color as the hex string the charting libraries take. */
  public static @NotNull String hex(final @NotNull Color color) {
    // getRGB carries alpha in the top byte; the mask drops it so the string always has six
    // uppercase digits, e.g. Color(18, 52, 86) gives #123456.
    return String.format("#%06X", color.getRGB() & 0xFFFFFF);
  }

  /**
   * A zone as the hex the charting libraries take.
   *
   * @param zone the zone to color
   */
  static @NotNull String zoneHex(final @NotNull Severity zone) {
    return hex(color(zone));
  }

  /** The IDE background, so the chart does not sit on a white page. */
  static @NotNull String background() {
    // Read from the look and feel on each call, so a theme switch shows in the next chart built.
    return hex(UIUtil.getPanelBackground());
  }

  /** The text color, so labels work in light and dark themes. */
  static @NotNull String foreground() {
    return hex(UIUtil.getLabelForeground());
  }

  /** The IDE label font, so chart text matches the rest of the interface. */
  static @NotNull String fontFamily() {
    return JBFont.label().getFamily();
  }

  /**
   * The lets-plot theme, with background, ink and font taken from the IDE so the chart belongs to
   * it.
   */
  static @NotNull Map<String, Object> letsPlotTheme() {
    final String background = background();
    final String foreground = foreground();
    // Computed once and reused for the axis line, the ticks and the tooltip border.
    final String axis = hex(AXIS);
    // Keys and values alternate. The same background fills the plot, panel, legend and legend
    // keys, with a matching border color so no frame shows, and the minor grid lines are blanked.
    return SpecSupport.map(
        "name",
        "minimal2",
        "legend_position",
        "bottom",
        "plot_background",
        SpecSupport.map("fill", background, "color", background),
        "panel_background",
        SpecSupport.map("fill", background, "color", background),
        "legend_background",
        SpecSupport.map("fill", background, "color", background),
        "legend_key",
        SpecSupport.map("fill", background, "color", background),
        "text",
        SpecSupport.map(
            "color", foreground,
            "family", fontFamily(),
            "size", TEXT_SIZE),
        "axis_text",
        SpecSupport.map("color", foreground),
        "axis_title",
        SpecSupport.map("color", foreground),
        "legend_text",
        SpecSupport.map("color", foreground),
        "axis_line",
        SpecSupport.map("color", axis),
        "axis_ticks",
        SpecSupport.map("color", axis),
        "panel_grid",
        SpecSupport.map("color", hex(GRID), "size", 0.5),
        "panel_grid_minor",
        SpecSupport.map("blank", true),
        "tooltip",
        SpecSupport.map("fill", hex(TOOLTIP), "color", axis),
        "tooltip_text",
        SpecSupport.map("color", foreground),
        // Hides the axis tooltip.
        "axis_tooltip",
        SpecSupport.map("blank", true));
  }

  private ChartTheme() {}
}
