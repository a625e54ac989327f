/*
 * Computes a squarified treemap. Positive finite weights are scaled to the rectangle's area,
 * sorted largest first, and grouped into strips across the leftover rectangle's shorter side, each
 * strip taking tiles while its worst aspect ratio does not rise. After each strip the rectangle
 * shrinks by the strip's thickness. Tiles land in one flat array at the weights' original
 * positions.
 */
package stau.metro.ui.charts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The squarified treemap layout: fills the remaining rectangle strip by strip along its shorter side, growing each
 * strip as long as that keeps its tiles closer to square.
 */
final class Squarify {
  private Squarify() {
  }

  /**
   * Tiles the given area weights into the {@code [x, y, w, h]} rectangle. Tiles are laid out in weight order, largest
   * first (ties keep their original order), and each one's {@code x, y, w, h} is stored at four times its index;
   * non-positive or non-finite weights are left out and keep a zero rectangle (infinity passes the lower check, so
   * finiteness is checked too).
   */
  static double @NotNull [] layout(double @NotNull [] weights, double x, double y, double width, double height) {
    final var rects = new double[4 * weights.length];
    // The negated test also returns the all-zero layout for a NaN width or height.
    if (!(width > 0 && height > 0)) return rects;
    final var order = new ArrayList<Integer>(weights.length);
    var total = 0.0;
    for (var i = 0; i < weights.length; i++) {
      if (!isWeight(weights[i])) continue;
      order.add(i);
      total += weights[i];
    }
    if (order.isEmpty()) return rects;
    // reversed applies only to the weight comparison, so ties still fall back to ascending index.
    order.sort(Comparator.comparingDouble((Integer i) -> weights[i]).reversed().thenComparingInt(i -> i));

    // scale weights to the rectangle's area so the worst-ratio math runs in the caller's units
    final var scale = width * height / total;
    final var areas = new double[order.size()];
    for (var i = 0; i < areas.length; i++) areas[i] = weights[order.get(i)] * scale;

    // Weights [1, 3] in a 4 × 2 rectangle at the origin become areas [6, 2] in order [1, 0]. The
    // first strip across side 2 keeps only area 6, because adding 2 would raise the worst ratio
    // from 1.5 to 8, so weight 1 gets 0, 0, 3, 2. The leftover 1 × 2 strip then gives weight 0 the
    // tile 3, 0, 1, 2.
    for (int next = 0; next < areas.length; ) {
      // Recomputed per strip because the leftover rectangle may have changed which side is
      // shorter.
      final var side = Math.min(width, height);
      final var row = next++;
      var sum = areas[row];
      // With <=, a tile is still added when the worst ratio stays equal.
      while (next < areas.length && worst(areas, row, next + 1, sum + areas[next], side) <= worst(areas, row, next, sum, side)) {
        sum += areas[next];
        next++;
      }
      // the row spans the shorter side; its tiles stack along it, largest first
      final var thickness = sum / side;
      var offset = 0.0;
      for (int i = row; i < next; i++) {
        final var index = order.get(i);
        final var length = areas[i] / thickness;
        if (width >= height) set(rects, index, x, y + offset, thickness, length);
        else set(rects, index, x + offset, y, length, thickness);
        offset += length;
      }
      // Consumes the strip from the left when wider than tall, else from the top, matching the
      // branch used for its tiles.
      if (width >= height) {
        x += thickness;
        width -= thickness;
      } else {
        y += thickness;
        height -= thickness;
      }
    }
    return rects;
  }

  /** Whether a weight can take area: positive and finite (infinity passes the lower check, so check both). */
  private static boolean isWeight(double weight) {
    return weight > 0 && Double.isFinite(weight);
  }

  /** The worst aspect ratio of the row {@code [from, to)} laid along a side of the given length. */
  private static double worst(double[] areas, int from, int to, double sum, double side) {
    final var max = areas[from];       // areas are sorted largest-first
    final var min = areas[to - 1];
    final var side2 = side * side;
    final var sum2 = sum * sum;
    // With thickness sum/side, the first term is the largest tile's length over thickness and the
    // second the smallest tile's thickness over length; the larger is the worst.
    return Math.max(side2 * max / sum2, sum2 / (side2 * min));
  }

  /**
   * Storing at 4·index keeps the output aligned with the caller's weight positions despite the
   * sorting.
   */
  private static void set(double[] rects, int index, double x, double y, double width, double height) {
    rects[4 * index] = x;
    rects[4 * index + 1] = y;
    rects[4 * index + 2] = width;
    rects[4 * index + 3] = height;
  }
}
