/*
 * Turns the per-element metric values of a file into at most one combined hint per anchor element.
 * collect takes the metrics enabled by the options through metricsOf and fetches their values for
 * the file. It then assesses every applicable value of an anchor against the profile's limits and
 * joins the resulting parts into hint and tooltip text. Anchors that carry a class-level value
 * drop their method-level parts. With the only-beyond-thresholds option, parts whose assessment is
 * not a problem are dropped, and an anchor left with no parts gets no hint.
 */
package stau.metro.editor;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.profile.MetricsProfileRepository;
import stau.metro.thresholds.Assessment;

/**
 * One hint per anchor element: the anchor element and the combined hint/tooltip text about it,
 * assessed against the thresholds of the given profile.
 */
final class MetricHints {

  /**
   * Text of one hint about an element.
   *
   * @param element the anchor element
   * @param offset  the offset the hint is placed at
   * @param text    the combined hint text
   * @param tooltip the combined tooltip text
   */
  record Hint(@NotNull PsiElement element, int offset, @NotNull @Nls String text,
              @NotNull @Nls String tooltip) {
  }

  /**
   * Only static members are used, so no instance is created.
   */
  private MetricHints() {
  }

  /**
   * Collects the hints of the file, one per anchor element that has a value of at least one rendered
   * metric and whose combined text carries at least one part.
   */
  static @NotNull List<Hint> collect(@NotNull PsiFile file, @NotNull Set<HintOption> options,
                                     @NotNull ProfileLimits limits) {
    List<Metric> metrics = metricsOf(options);
    // With no enabled metric known to the repository there is nothing to look up, so the file's
    // values are not computed at all.
    if (metrics.isEmpty()) {
      return List.of();
    }
    boolean onlyBeyond = options.contains(HintOption.ONLY_BEYOND_THRESHOLDS);
    Map<Metric, Map<PsiElement, Double>> contributions = FileValues.of(file).of(metrics);
    List<Hint> hints = new ArrayList<>();
    for (PsiElement anchor : FileValues.rows(contributions)) {
      // Lets a canceled hint pass stop between anchors instead of finishing the whole file.
      ProgressManager.checkCanceled();
      List<String> hintParts = new ArrayList<>();
      List<String> tooltipParts = new ArrayList<>();
      // Decided once per anchor over all requested metrics, before any filtering, so dropping a
      // class-level part later does not bring method-level parts back.
      boolean classAnchor = anchorIsClass(contributions, anchor);
      for (Metric metric : metrics) {
        Double value = contributions.get(metric).get(anchor);
        // An anchor only carries values for some metrics, so a missing value simply leaves that
        // metric out of this anchor's text.
        if (value == null || !shown(metric, classAnchor)) {
          continue;
        }
        Assessment assessment = limits.assess(metric, value);
        // With the option on, a value whose assessment is not a problem is left out of both hint
        // and tooltip, not only of the hint.
        if (onlyBeyond && !assessment.severity().isProblem()) {
          continue;
        }
        // Hint and tooltip parts are always added as a pair, so both lists keep the same count and
        // metric order.
        hintParts.add(EditorTexts.hintPart(metric, value, assessment));
        tooltipParts.add(EditorTexts.tooltipPart(metric, value, assessment));
      }
      // An anchor whose parts were all filtered out gets no hint rather than an empty one.
      if (!hintParts.isEmpty()) {
        hints.add(new Hint(anchor, EditorElements.hintOffset(anchor), EditorTexts.hint(hintParts),
            EditorTexts.tooltip(tooltipParts, limits.profileName())));
      }
    }
    return hints;
  }

  /**
   * Whether a metric is rendered into the combined text: method-level metrics are left out for
   * anchors that have a class-level value.
   */
  private static boolean shown(@NotNull Metric metric, boolean classAnchor) {
    // For a class anchor a METHOD-level metric gives false and any other level gives true; for a
    // non-class anchor every metric gives true.
    return !classAnchor || metric.getLevel() != MetricLevel.METHOD;
  }

  private static boolean anchorIsClass(@NotNull Map<Metric, Map<PsiElement, Double>> contributions,
                                       @NotNull PsiElement anchor) {
    // True only when some requested class-level metric has a value at this anchor, so an element
    // counts as a class only if such a metric is enabled.
    return contributions.entrySet().stream().anyMatch(entry ->
        entry.getKey().getLevel() == MetricLevel.CLASS && entry.getValue().containsKey(anchor));
  }

  /**
   * The metrics enabled by the given options that are known to the repository, in the order of the
   * options and their metric ids.
   */
  static @NotNull List<Metric> metricsOf(@NotNull Set<HintOption> options) {
    // Shared repository instance; ids it does not know are skipped without error.
    MetricsProfileRepository repository = MetricsProfileRepository.getInstance();
    List<Metric> metrics = new ArrayList<>();
    // Walks the enum order rather than the set, so the metric order, and with it the part order in
    // each hint, follows the HintOption declaration whatever the set's iteration order.
    for (HintOption option : HintOption.values()) {
      if (options.contains(option)) {
        for (String id : option.metricIds()) {
          Metric metric = repository.getMetric(id);
          if (metric != null) {
            metrics.add(metric);
          }
        }
      }
    }
    return metrics;
  }
}
