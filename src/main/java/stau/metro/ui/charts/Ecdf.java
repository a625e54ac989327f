/*
 * Keeps the sorted current values of elements and answers cumulative queries over them:
 * nearest-rank quantiles, the percentage at or below or strictly below a value, the share left of
 * a threshold limit, and curve points. Every query indexes or binary-searches the single sorted
 * array built in of. Because of returns null rather than an empty instance, max and quantile
 * always have at least one value to read.
 */
package stau.metro.ui.charts;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.profile.Side;
import stau.metro.thresholds.Limit;
import stau.metro.ui.results.ChartElement;

/**
 * Эмпирическая функция распределения для таба «Кумулятивная доля».
 *
 * <p>Инварианты:</p>
 * <ul>
 *   <li>{@link #percentAtMost} — счётная доля (⩽x), а не интерполяция между узлами:
 *     {@code [1, 3, 3, 10]} даёт 75% для x=3;</li>
 *   <li>кривая хранит по одной точке на уникальное значение и ограничена
 *     {@value #MAX_POINTS} точками, сверх этого кривая ужимается квантилями.</li>
 * </ul>
 */
public final class Ecdf {

  /** Потолок точек кривой. */
  static final int MAX_POINTS = 2000;

  /** Одна точка ECDF: {@code percent}% элементов ⩽ {@code value}. */
  public record Point(double value, double percent) {
  }

  /**
   * Ascending and never empty; elements whose current value is null are left out.
   */
  private final double[] sorted;

  private Ecdf(double[] sorted) {
    this.sorted = sorted;
  }

  /**
   * ECDF значений {@link ChartElement#current()}.
   *
   * @return {@code null}, если значений нет.
   */
  public static @Nullable Ecdf of(@NotNull List<ChartElement> elements) {
    double[] values = elements.stream()
      .map(ChartElement::current)
      .filter(Objects::nonNull)
      .mapToDouble(Double::doubleValue)
      .sorted()
      .toArray();
    return values.length == 0 ? null : new Ecdf(values);
  }

  public int count() {
    return sorted.length;
  }

  public double max() {
    return sorted[sorted.length - 1];
  }

  /** Квантиль по ближайшему рангу: наименьшее значение, ⩽ которого не менее {@code fraction} элементов. */
  public double quantile(double fraction) {
    // Example for [1, 3, 3, 10]: fraction 0.5 gives rank 2 and value 3. Fraction 0 gives rank 0,
    // clamped to index 0 (value 1). Ranks beyond the length are clamped to the last index.
    int rank = (int)Math.ceil(fraction * sorted.length);
    return sorted[Math.max(0, Math.min(sorted.length, rank) - 1)];
  }

  /** Доля (%) элементов с метрикой ⩽ {@code x}. */
  public double percentAtMost(double x) {
    return 100.0 * countBefore(x, true) / sorted.length;
  }

  /** Доля (%) элементов со значением строго меньше {@code x}. */
  public double percentBelow(double x) {
    return 100.0 * countBefore(x, false) / sorted.length;
  }

  /**
   * Returns how many leading entries satisfy the comparison, which is the first index where it
   * fails. For [1, 3, 3, 10] and x = 3 this gives 3 when inclusive and 1 when strict, so 75% and
   * 25%.
   */
  private int countBefore(double x, boolean inclusive) {
    int low = 0;
    int high = sorted.length;
    while (low < high) {
      // Addition binds tighter than >>>. The unsigned shift halves the sum correctly even if it
      // overflows int.
      int mid = low + high >>> 1;
      if (inclusive ? sorted[mid] <= x : sorted[mid] < x) {
        low = mid + 1;
      } else {
        high = mid;
      }
    }
    return low;
  }

  /**
   * Доля (%) элементов левее лимита: ⩽ значения лимита для {@link Side#ABOVE},
   * строго меньше — для остальных сторон.
   */
  public double percentLeftOf(@NotNull Limit limit) {
    // A value exactly on an ABOVE limit counts as left of it; for every other side it does not.
    return limit.side() == Side.ABOVE ? percentAtMost(limit.value()) : percentBelow(limit.value());
  }

  /** Точки кривой в порядке возрастания; дубли значений — одна точка на уникальное. */
  public @NotNull List<Point> points() {
    List<Point> points = new ArrayList<>();
    for (int i = 0; i < sorted.length; i++) {
      // A point is emitted only at the last copy of each value, so its percent covers all
      // duplicates. [1, 3, 3, 10] gives (1, 25), (3, 75) and (10, 100).
      if (i == sorted.length - 1 || sorted[i] != sorted[i + 1]) {
        points.add(new Point(sorted[i], 100.0 * (i + 1) / sorted.length));
      }
    }
    if (points.size() <= MAX_POINTS) return points;

    // Samples MAX_POINTS evenly spaced fractions from 0 to 1 through quantile, so the list starts
    // at the minimum and ends at the maximum. Equal consecutive quantiles are skipped, so the list
    // can be shorter than MAX_POINTS. Each percent is recomputed with percentAtMost to keep
    // counting duplicates.
    List<Point> reduced = new ArrayList<>(MAX_POINTS);
    for (int i = 0; i < MAX_POINTS; i++) {
      double value = quantile(i / (double)(MAX_POINTS - 1));
      if (reduced.isEmpty() || reduced.get(reduced.size() - 1).value() != value) {
        reduced.add(new Point(value, percentAtMost(value)));
      }
    }
    return reduced;
  }
}
