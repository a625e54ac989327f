/*
 * Builds the nested maps and lists that make up a lets-plot chart specification: key-value and
 * list helpers, a plot wrapper carrying the chart theme, axis scales, tooltips, count labels and
 * the limit markers. The limit markers are the involved part. limitLines clamps each limit to the
 * value axis and measures how far its label reaches. It then hands the labels to Placement.best,
 * which picks a row order and a side of the line for each label. Finally it emits one text layer
 * per label plus dashed segment layers for its line, reading the placement's order by row and its
 * sides by label index.
 */
package stau.metro.ui.charts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetroBundle;
import stau.metro.thresholds.Limit;

/** Helpers for building the map-shaped lets-plot specifications the charts use. */
final class SpecSupport {
  /**
   * Text sizes handed to lets-plot as the "size" of limit labels and of count labels respectively.
   */
  static final int LIMIT_TEXT_SIZE = 8;
  static final int COUNT_TEXT_SIZE = 7;

  /**
   * Number of ticks asked of AxisTicks for count axes.
   */
  private static final int Y_TICKS = 5;
  /** A label has room on the right of its line within this share of the value axis from its left end, and likewise on the left. */
  private static final double RIGHT_SIDE = 0.7;
  /** The gap between a line and its label, as a share of the value axis. */
  private static final double LABEL_GAP = 0.01;
  /** How far past an axis end a limit may sit, as a share of the value axis, before it is clamped to that end without a line. */
  private static final double RANGE_MARGIN = 0.05;
  /** The width of a label character, as a share of the value axis. */
  private static final double CHARACTER_SHARE = 0.02;
  private SpecSupport() {
  }

  /**
   * Reads the arguments as key, value, key, value, so keys must be Strings and the count even; a
   * repeated key keeps its last value. The map is a mutable HashMap, so callers such as countScale
   * can add entries afterwards.
   */
  static @NotNull Map<String, Object> map(@NotNull Object... keyValues) {
    var map = new HashMap<String, Object>();
    for (var i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
    return map;
  }

  /**
   * Wrapping Arrays.asList in an ArrayList makes the list growable, which limitLines relies on
   * when it appends layers to list().
   */
  static @NotNull List<Object> list(@NotNull Object... values) {
    return new ArrayList<>(Arrays.asList(values));
  }

  /**
   * A fresh list, so the spec holds its own list rather than the caller's collection.
   */
  static @NotNull List<Object> copy(@NotNull Collection<?> values) {
    return new ArrayList<>(values);
  }

  /**
   * Every plot carries the same theme from ChartTheme.
   */
  static @NotNull Map<String, Object> plot(@NotNull List<Object> layers, @NotNull List<Object> scales) {
    return map("kind", "plot", "layers", layers, "scales", scales, "theme", ChartTheme.letsPlotTheme());
  }

  static @NotNull Map<String, Object> scale(@NotNull String aesthetic, @NotNull String name, @NotNull AxisTicks.Ticks ticks) {
    return map("aesthetic", aesthetic, "name", name, "breaks", copy(ticks.values()), "labels", copy(ticks.labels()));
  }

  /** The y axis for a count, running from zero to {@code upper} with no expansion. */
  static @NotNull Map<String, Object> countScale(@NotNull String name, double upper) {
    // Zero expansion stops lets-plot from padding past zero and upper, so the limits are exactly
    // the drawn range.
    var scale = scale("y", name, AxisTicks.of(0.0, upper, Y_TICKS, true, false));
    scale.put("limits", list(0., upper));
    scale.put("expand", list(0., 0.));
    return scale;
  }

  /** Tooltips showing only the "@tip" line, without splitting. */
  static @NotNull Map<String, Object> tipTooltips() {
    return map("lines", list("@tip"), "disable_splitting", true);
  }

  /**
   * The dashed limit lines and their labels over a value axis running from {@code xMin} to {@code xMax}. A limit lying
   * past an axis end by more than a margin is clamped to that end, labeled as beyond it and drawn without a line. The
   * labels stack downwards from {@code labelTop}, one row per {@code labelStep}, in the row order and on the sides
   * {@link Placement#best} picks; each line runs from zero up to its label's row, and on from {@code labelTop} to
   * {@code lineTop} when that is higher.
   */
  static @NotNull List<Object> limitLines(@NotNull List<Limit> limits,
                                          @NotNull ToDoubleFunction<Limit> position,
                                          @NotNull Function<Limit, String> label,
                                          double xMin, double xMax,
                                          double labelTop, double labelStep, double lineTop) {
    // All distances scale with the axis span. On an axis from 0 to 200 the gap is 2 and the margin
    // 10, so a limit at 209 is drawn at 209 with a line. One at 211 is clamped to 200 and labeled
    // as beyond the right end.
    var range = xMax - xMin;
    var gap = range * LABEL_GAP;
    var margin = range * RANGE_MARGIN;
    var labels = new ArrayList<LimitLabel>();
    // Labels are built in ascending level order, so the identity row order, which Placement.best
    // tries first, stacks them by level.
    for (var limit : limits.stream().sorted(Comparator.comparing(Limit::level)).toList()) {
      var at = position.applyAsDouble(limit);
      var beyondRight = at > xMax + margin;
      var beyondLeft = at < xMin - margin;
      var x = beyondRight ? xMax : beyondLeft ? xMin : at;
      var text = beyondRight ? MetroBundle.message("charts.limit.beyond.right", label.apply(limit))
          : beyondLeft ? MetroBundle.message("charts.limit.beyond.left", label.apply(limit))
          : label.apply(limit);
      // Room on the right covers up to 70% of the axis and room on the left starts at 30%, so a
      // label at 50 on a 0–100 axis has both. The reach is the gap plus an estimated text width:
      // ten characters on a 100-wide axis reach 1 + 10 × 0.02 × 100 = 21.
      labels.add(new LimitLabel(x, text, ChartTheme.hex(ChartTheme.limitColor(limit)),
          !beyondRight && !beyondLeft,
          x <= xMin + RIGHT_SIDE * range, x >= xMax - RIGHT_SIDE * range,
          gap + text.length() * CHARACTER_SHARE * range));
    }
    // With no limits this yields an empty order, so no layers are added.
    var placement = Placement.best(labels);

    var layers = list();
    // Rows run top to bottom: row r's label sits at labelTop − r·labelStep, so labelTop 10 and
    // step 1.5 put the third row at 7.
    for (var row = 0; row < labels.size(); row++) {
      // order maps a row to a label index, whereas towardsRight is indexed by label, not by row.
      var index = placement.order()[row];
      var limitLabel = labels.get(index);
      var towardsRight = placement.towardsRight()[index];
      var y = labelTop - row * labelStep;
      // Clamped limits keep their label but get no line, so they add no segments and never count
      // as crossings.
      if (limitLabel.line()) {
        layers.add(line(limitLabel, 0, y));
        // The line stops at its own row and resumes only from labelTop. That keeps the rows above
        // it clear, where other labels may reach across this x.
        if (lineTop > labelTop) layers.add(line(limitLabel, labelTop, lineTop));
      }
      // hjust and a nudge of one gap set the text just beside the line on its chosen side; vjust
      // top hangs it below its row's y.
      layers.add(map("geom", "text", "x", limitLabel.x(), "y", y, "label", limitLabel.text(),
          "hjust", towardsRight ? "left" : "right", "vjust", "top", "nudge_x", towardsRight ? gap : -gap,
          "color", limitLabel.color(), "size", LIMIT_TEXT_SIZE, "family", ChartTheme.fontFamily(), "tooltips", "none"));
    }
    return layers;
  }

  /** A dashed segment of a label's line, from {@code from} to {@code to}. */
  private static @NotNull Map<String, Object> line(@NotNull LimitLabel label, double from, double to) {
    return map("geom", "segment", "x", label.x(), "y", from, "xend", label.x(), "yend", to,
        "linetype", "dashed", "color", label.color(), "size", 1.,
        "tooltips", "none");
  }

  /** Count labels taken from {@code data}, set just above their points. */
  static @NotNull Map<String, Object> counts(@NotNull Map<String, Object> data, double nudgeY) {
    // The data map must supply x, y and label columns under those names; nudgeY lifts each label
    // off its point, and vjust bottom keeps the text above the nudged spot.
    return map("geom", "text", "data", data, "mapping", map("x", "x", "y", "y", "label", "label"),
        "vjust", "bottom", "nudge_y", nudgeY,
        "size", COUNT_TEXT_SIZE, "color", ChartTheme.foreground(),
        "family", ChartTheme.fontFamily(), "tooltips", "none");
  }

  /**
   * line is false for clamped limits, roomRight and roomLeft say which sides fit the label, and
   * reach is how far the text extends from the line in axis units, gap included.
   */
  record LimitLabel(double x, @NotNull String text, @NotNull String color,
                           boolean line, boolean roomRight, boolean roomLeft, double reach) {
    /**
     * A label prefers the right whenever it has room there, so only labels near the right end
     * start on the left.
     */
    boolean prefersRight() {
      return roomRight;
    }
  }

  /**
   * Where each label goes: the labels' rows top to bottom, and which side of its line each label sits on.
   */
  record Placement(int @NotNull [] order, boolean @NotNull [] towardsRight) {
    /**
     * Tries every row order against every side assignment the labels have room for, and keeps the one with the fewest
     * crossings, among equals the one flipping the fewest labels off their preferred side. Only a strictly better
     * arrangement replaces the one found first.
     */
    static @NotNull Placement best(@NotNull List<LimitLabel> labels) {
      // Candidates arrive permutation by permutation, each with side masks from 0 upwards. So when
      // nothing crosses, the first candidate wins: the identity order with every label on its
      // preferred side. The search covers n!·2^n candidates, so four labels give 24 × 16 = 384.
      Placement best = null;
      int bestCrossings = Integer.MAX_VALUE, bestFlips = Integer.MAX_VALUE;
      for (var order : permutations(labels.size())) {
        // Bit i of sides set means label i sits opposite its preferred side; with three labels,
        // sides 5 flips labels 0 and 2.
        for (var sides = 0; sides < 1 << labels.size(); sides++) {
          var towardsRight = new boolean[labels.size()];
          var flips = 0;
          var possible = true;
          for (var i = 0; i < labels.size(); i++) {
            var label = labels.get(i);
            var flipped = (sides & 1 << i) != 0;
            // != acts as exclusive or: a flipped label takes the side it does not prefer.
            towardsRight[i] = label.prefersRight() != flipped;
            possible &= towardsRight[i] ? label.roomRight() : label.roomLeft();
            flips += flipped ? 1 : 0;
          }
          // An assignment that puts any label on a side without room is dropped before its
          // crossings are counted.
          if (!possible) continue;
          var candidate = new Placement(order, towardsRight);
          var crossings = candidate.crossings(labels);
          if (crossings < bestCrossings || crossings == bestCrossings && flips < bestFlips) {
            best = candidate;
            bestCrossings = crossings;
            bestFlips = flips;
          }
        }
      }
      return best;
    }

    /** How many lines lie within some label's reach on its side while rising at least to that label's row. */
    int crossings(@NotNull List<LimitLabel> labels) {
      // Inverts order so row[k] is the row of label k: order [2, 0, 1] gives row [1, 2, 0].
      var row = new int[order.length];
      for (var r = 0; r < order.length; r++) row[order[r]] = r;
      var crossings = 0;
      for (var i = 0; i < labels.size(); i++) {
        for (var j = 0; j < labels.size(); j++) {
          var label = labels.get(i);
          // ahead is the distance from label i's line to line j, measured towards i's side, so it
          // is positive only when j lies on that side.
          var ahead = towardsRight[i] ? labels.get(j).x - label.x
              : label.x - labels.get(j).x;
          // Rows grow downwards, so row[j] <= row[i] means line j, which rises to its own row,
          // reaches label i's height. A line exactly at the end of the reach still counts; one at
          // the label's own x does not.
          if (j != i && labels.get(j).line && row[j] <= row[i] && ahead > 0 && ahead <= label.reach) crossings++;
        }
      }
      return crossings;
    }

    /**
     * All orderings of 0..size-1 in lexicographic order, identity first; size 0 gives one empty
     * ordering.
     */
    private static @NotNull List<int[]> permutations(int size) {
      var result = new ArrayList<int[]>();
      permute(new int[size], new boolean[size], 0, result);
      return result;
    }

    /**
     * Fills positions in turn with each unused index and clears used on the way back; the clone
     * keeps stored orderings from being overwritten by later fills.
     */
    private static void permute(int[] current, boolean[] used, int position, List<int[]> result) {
      if (position == current.length) {
        result.add(current.clone());
        return;
      }
      for (int i = 0; i < current.length; i++) {
        if (used[i]) continue;
        used[i] = true;
        current[position] = i;
        permute(current, used, position + 1, result);
        used[i] = false;
      }
    }
  }
}
