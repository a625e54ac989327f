/*
 * Counts chart elements per zone (OK, WARNING, ERROR) and returns a count for any Severity. of
 * tallies any collection of zones, current applies it to the current zones of the elements
 * returned by valued(), and get reads a count back. ZONES fixes the order in which charts walk the
 * zones.
 */
package stau.metro.ui.charts;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.thresholds.Severity;
import stau.metro.ui.results.ChartData;
import stau.metro.ui.results.ChartElement;

/**
 * Число элементов диаграммы в каждой зоне шкалы.
 *
 * @param ok      число элементов в зоне «ок»
 * @param warning число элементов в зоне «предупреждение»
 * @param error   число элементов в зоне «ошибка»
 */
public record ZoneCounts(int ok, int warning, int error) {

  /** Порядок столбцов на диаграмме — по тяжести, слева направо. */
  static final List<Severity> ZONES = List.of(Severity.OK, Severity.WARNING, Severity.ERROR);

  /**
   * Считает зоны по готовому набору.
   *
   * @param zones зоны элементов
   * @return подсчёты, не {@code null}
   */
  @NotNull
  public static ZoneCounts of(@NotNull Collection<Severity> zones) {
    int ok = 0;
    int warning = 0;
    int error = 0;
    for (Severity zone : zones) {
      // A null zone in the collection makes this enum switch throw NullPointerException; NONE and
      // any other zone fall to the default branch and are ignored.
      switch (zone) {
        case OK -> ok++;
        case WARNING -> warning++;
        case ERROR -> error++;
        default -> { /* прочие зоны не считаются */ }
      }
    }
    return new ZoneCounts(ok, warning, error);
  }

  /**
   * Подсчёт по текущим зонам элементов со значениями
   * ({@link ChartData#valued()}).
   *
   * @param data данные диаграммы
   * @return подсчёты зон, не {@code null}
   */
  @NotNull
  public static ZoneCounts current(@NotNull ChartData data) {
    // Only the elements returned by valued() are counted, and a current zone of NONE adds nothing.
    return of(data.valued().stream()
        .map(ChartElement::currentZone)
        .toList());
  }

  /**
   * Число элементов в указанной зоне.
   *
   * @param zone зона шкалы
   * @return число элементов этой зоны; для {@code NONE} — 0
   */
  public int get(@NotNull Severity zone) {
    // This switch has no default, so the compiler requires every Severity constant to be listed
    // here; NONE always reads 0 because of never counts it.
    return switch (zone) {
      case OK -> ok;
      case WARNING -> warning;
      case ERROR -> error;
      case NONE -> 0;
    };
  }
}
