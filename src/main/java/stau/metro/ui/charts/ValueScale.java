/*
 * Maps chart values onto a numeric axis and back, either unchanged (linear) or as log10(1 + v)
 * with negative values clamped to zero. A caller picks a scale with of, which falls back to LINEAR
 * unless a log scale was requested and the data allows it. apply then converts element values and
 * limit values into positions. ticks returns axis positions whose labels show the original values:
 * the linear scale delegates to AxisTicks, while the log scale builds 1-2-5 decade candidates,
 * spaces them by a minimum gap and halves them until they fit the target. The two instances hold
 * no other state and are shared.
 */
package stau.metro.ui.charts;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.i18n.MetroBundle;
import stau.metro.i18n.NumberTexts;
import stau.metro.thresholds.Limit;
import stau.metro.ui.results.ChartData;
import stau.metro.ui.results.ChartElement;

/**
 * Шкала числовой оси диаграмм: переводит значения в положения на оси
 * ({@link #position}) и обратно ({@link #value}). {@link #LINEAR} —
 * тождество: {@code apply} возвращает данные как есть.
 *
 * <p><b>Логарифмическая шкала.</b> Применима {@link #applicable(ChartData)
 * только} к данным, которые не являются долями ({@link ChartData#isRatio})
 * и не содержат отрицательных текущих значений; иначе используется
 * {@link #LINEAR}.
 *
 * <p>Положение — {@code log10(1 + value)} (определено от 0, {@code 0→0});
 * обратное — {@code 10^position − 1}. Деления логарифмической оси берутся
 * из кратных 1-2-5 по декадам и подписываются исходными значениями.
 *
 * @see AxisTicks
 */
final class ValueScale {

  /** Линейная (тождественная) шкала — поведение по умолчанию. */
  static final ValueScale LINEAR = new ValueScale(false);
  /** Логарифмическая шкала; применяется {@link #of} по {@link #applicable}. */
  static final ValueScale LOG = new ValueScale(true);

  /** Кратности декады для кандидатов делений: {1, 2, 5} → 1-2-5. */
  private static final double[] MULTIPLIERS = {1, 2, 5};
  /** Нижний показатель декады для кандидатов делений. */
  private static final int MIN_EXPONENT = -3;
  /** Верхний показатель декады для кандидатов делений. */
  private static final int MAX_EXPONENT = 15;
  /** Допуск в единицах положения при отборе и расстановке делений. */
  private static final double TOLERANCE = 1e-9;

  /**
   * This is the only state, and every method branches on it, so LINEAR and LOG differ in nothing
   * else.
   */
  private final boolean log;

  private ValueScale(boolean log) {
    this.log = log;
  }

  boolean isLog() {
    return log;
  }

  /**
   * Выбирает шкалу для диаграммы: логарифм — только когда он запрошен и
   * применим, иначе {@link #LINEAR}.
   *
   * @param logarithmic признак запрошенной логарифмической шкалы
   * @param data        данные диаграммы
   * @return {@link #LOG} или {@link #LINEAR}, не {@code null}
   */
  @NotNull
  static ValueScale of(boolean logarithmic, @NotNull ChartData data) {
    // Both conditions must hold; for example, a requested log scale on data with one current value
    // of -3 yields LINEAR.
    return logarithmic && applicable(data) ? LOG : LINEAR;
  }

  /**
   * Логарифм применим, если данные не являются долями, среди текущих
   * значений есть хотя бы одно и ни одно из них не отрицательно.
   *
   * @param data данные диаграммы
   * @return {@code true}, если логарифмическая шкала применима
   */
  static boolean applicable(@NotNull ChartData data) {
    if (data.isRatio()) {
      return false; // доли остаются на линейной шкале
    }
    boolean any = false;
    for (ChartElement element : data.elements()) {
      Double current = element.current();
      // A missing current value is skipped: it neither blocks the log scale nor counts as a value,
      // and previous values are never checked at all.
      if (current == null) {
        continue;
      }
      if (current < 0) {
        return false; // отрицательное значение логарифм не отобразит
      }
      any = true;
    }
    return any; // без значений логарифм бессмыслен
  }

  /**
   * Переводит данные диаграммы в положения шкалы: текущие и прежние
   * значения элементов и пороги. У {@link #LINEAR} данные возвращаются
   * без копирования.
   *
   * @param data данные диаграммы в значениях
   * @return данные с положениями на числовой оси, не {@code null}
   */
  @NotNull
  ChartData apply(@NotNull ChartData data) {
    // Linear positions equal values, so the same instance is returned, and callers must not rely
    // on getting a copy.
    if (!log) {
      return data;
    }
    // Names, zones and display are carried over untouched; only the current and previous numbers
    // become positions, and null stays null.
    List<ChartElement> elements = new ArrayList<>(data.elements().size());
    for (ChartElement element : data.elements()) {
      elements.add(new ChartElement(element.name(),
          positionOrNull(element.current()), positionOrNull(element.previous()),
          element.currentZone(), element.previousZone(),
          element.display()));
    }
    List<Limit> limits = new ArrayList<>(data.limits().size());
    for (Limit limit : data.limits()) {
      limits.add(apply(limit));
    }
    // Metric, direction, the snapshot flag and outOfScale pass through unchanged, while both lists
    // become immutable copies.
    return new ChartData(data.metric(), data.direction(), List.copyOf(limits),
        data.hasSnapshot(), List.copyOf(elements), data.outOfScale());
  }

  /** Позиция значения с сохранением {@code null} у отсутствующей точки. */
  private Double positionOrNull(Double value) {
    // A missing point stays missing instead of mapping to position 0, which would look the same as
    // the value 0.
    return value == null ? null : position(value);
  }

  /**
   * Переводит значение порога в положение на оси. У {@link #LINEAR} порог
   * возвращается без копирования.
   *
   * @param limit порог в значениях
   * @return порог в положении на числовой оси
   */
  @NotNull
  Limit apply(@NotNull Limit limit) {
    // Only the value moves to a position; side, level and source keep the threshold's identity.
    return log ? new Limit(limit.side(), limit.level(),
        position(limit.value()), limit.source()) : limit;
  }

  /** Заголовок оси с обозначением шкалы; у {@link #LINEAR} — обычный. */
  @NotNull
  String axisTitle(@NotNull Metric metric) {
    return log ? MetroBundle.message("charts.axis.metric.log",
        metric.getDisplayName(), metric.getAbbreviation()) : ChartTexts.axisTitle(metric);
  }

  /**
   * Деления оси. Линейная шкала отдаёт работу {@link AxisTicks#of};
   * логарифмическая берёт кратные 1-2-5 по декадам, а если их больше
   * {@code target} — только степени десяти, и прореживает набор до
   * {@code target}.
   *
   * @param low      нижняя граница оси (позиция)
   * @param high     верхняя граница оси (позиция)
   * @param target   целевое число делений
   * @param counting сетка из целых значений
   * @param percent  подписи в процентах (только для линейной шкалы)
   * @return деления с позициями и подписями
   */
  @NotNull
  AxisTicks.Ticks ticks(double low, double high, int target,
                        boolean counting, boolean percent) {
    return log ? logTicks(low, high, target, counting)
        : AxisTicks.of(low, high, target, counting, percent);
  }

  private AxisTicks.Ticks logTicks(double low, double high, int target,
                                   boolean counting) {
    // The minimum gap is half the average spacing of target evenly spread ticks; for example,
    // positions 0 to 3 with target 6 give a gap of 0.25.
    double gap = (high - low) / (2.0 * target);
    // With axis 0..log10(1001) and target 6, the 1-2-5 pass keeps 0, 1, 5, 10, 20, 50, 100, 200,
    // 500 and 1000, which is ten ticks and too many.
    List<Double> values = spaced(candidates(low, high, MULTIPLIERS, counting), gap);
    if (values.size() > target) {
      // The retry with powers of ten only, on the same axis, keeps 0, 1, 10, 100 and 1000, and
      // five ticks fit the target of 6.
      values = spaced(candidates(low, high, new double[]{1}, counting), gap);
    }
    // Each pass keeps every other tick starting from the lowest, so for target 3 seven ticks
    // become four and then two.
    while (values.size() > target) {
      List<Double> thinned = new ArrayList<>(values.size() / 2 + 1);
      for (int i = 0; i < values.size(); i += 2) {
        thinned.add(values.get(i));
      }
      values = thinned;
    }
    // When no candidate falls within range, the axis ends themselves, turned back into values and
    // clamped at 0, become the two ticks.
    if (values.isEmpty()) {
      values = List.of(Math.max(0, value(low)), Math.max(0, value(high)));
    }
    List<Double> positions = new ArrayList<>(values.size());
    List<String> labels = new ArrayList<>(values.size());
    for (double value : values) {
      positions.add(position(value));
      // The label shows the value, not the position, so the tick at position about 1.04 reads 10.
      labels.add(NumberTexts.format(value, false, Math.abs(value)));
    }
    return new AxisTicks.Ticks(List.copyOf(positions), List.copyOf(labels));
  }

  /**
   * Кандидаты-значения делений, чьи положения попадают в диапазон оси:
   * ноль, если он в диапазоне, и кратные {@code multipliers} по декадам
   * от {@code 10^0} для целочисленной сетки или от {@link #MIN_EXPONENT}
   * иначе, до {@link #MAX_EXPONENT}.
   */
  private List<Double> candidates(double low, double high, double[] multipliers,
                                  boolean counting) {
    List<Double> values = new ArrayList<>();
    // Zero has position 0 on both scales, and adding it before the decade loop keeps the list in
    // ascending order.
    if (low <= TOLERANCE && high >= -TOLERANCE) {
      values.add(0.0);
    }
    // A counting grid starts its decades at 1, so no fractional ticks appear; otherwise they start
    // at 0.001. Rising decades with multipliers in the order 1, 2, 5 keep the values ascending,
    // which spaced relies on.
    for (int exponent = counting ? 0 : MIN_EXPONENT; exponent <= MAX_EXPONENT; exponent++) {
      for (double multiplier : multipliers) {
        double value = multiplier * Math.pow(10, exponent);
        double at = position(value);
        if (at >= low - TOLERANCE && at <= high + TOLERANCE) {
          values.add(value);
        }
      }
    }
    return values;
  }

  /**
   * Оставляет значения, отстоящие по положению от предыдущего оставленного
   * минимум на {@code gap}, чтобы подписи соседних делений не слипались.
   */
  private List<Double> spaced(List<Double> values, double gap) {
    List<Double> kept = new ArrayList<>(values.size());
    // Starting from negative infinity means the first candidate is always kept.
    double last = Double.NEGATIVE_INFINITY;
    for (double value : values) {
      double at = position(value);
      // The tolerance lets a gap that falls short only by rounding still count as wide enough.
      if (at - last >= gap - TOLERANCE) {
        kept.add(value);
        last = at;
      }
    }
    return kept;
  }

  /** Положение значения: {@code log10(1+v)}; у {@link #LINEAR} — тождество. */
  double position(double value) {
    // Clamping keeps the logarithm defined: 99 gives 2, 0 gives 0, and -5 also gives 0.
    return log ? Math.log10(1 + Math.max(value, 0)) : value;
  }

  /** Обратное преобразование положения в значение; у {@link #LINEAR} — тождество. */
  double value(double position) {
    // This inverts position for non-negative values, so position 2 gives 99; a clamped negative
    // value comes back as 0, not as the original.
    return log ? Math.pow(10, position) - 1 : position;
  }
}
