/*
 * Turns threshold data into help and table texts: a direction with catalog thresholds, the
 * effective limits of a metric instance, and the tooltip for a status cell. Limit values pass
 * through formatLimit, and each limit is phrased by limitText as a localized level word, an
 * operator and a value. The pieces are then joined with a middle dot, or with commas in the
 * tooltip. Effective limits come from ThresholdResolver, and tooltips follow an Assessment's
 * severity. No state is kept, so the methods can be called in any order.
 */
package stau.metro.help;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleFunction;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.catalog.Direction;
import stau.metro.catalog.MetricCatalog;
import stau.metro.catalog.MetricConcept;
import stau.metro.catalog.Thresholds;
import stau.metro.core.Aggregation;
import stau.metro.core.Metric;
import stau.metro.i18n.MetricHelpBundle;
import stau.metro.i18n.MetricValueFormat;
import stau.metro.i18n.StauLocale;
import stau.metro.profile.MetricInstance;
import stau.metro.profile.Side;
import stau.metro.profile.ThresholdLevel;
import stau.metro.thresholds.Assessment;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.Source;
import stau.metro.thresholds.ThresholdResolver;

/**
 * How the threshold model is put into words. The sentences are built from
 * the message bundle, parts joined by a middle dot.
 */
public final class ThresholdTexts {

  /** Maximum fraction digits shown for a limit. */
  private static final int MAX_LIMIT_DECIMALS = 6;

  /**
   * Placeholder returned by limitsSummary when an instance has no effective limits.
   */
  @NonNls private static final String NO_LIMITS = "—";

  /**
   * Only static methods, so no instance is ever created.
   */
  private ThresholdTexts() {
  }

  /**
   * The direction together with the threshold values it implies — "Higher is
   * worse · warning > 70 % · error > 85 %".
   *
   * @return {@code null} for neutral metrics, which are never judged
   */
  @Nullable
  @Nls
  public static String directionAndThresholds(
    @NotNull final Metric metric,
    @NotNull final MetricConcept concept,
    @NotNull final DoubleFunction<String> format) {
    // Neutral metrics return before any text is built, so callers never get a bare direction for
    // them.
    if (concept.direction() == Direction.NEUTRAL) {
      return null;
    }

    // The direction name always leads, even when the catalog holds no thresholds for this metric
    // id.
    final StringBuilder text = new StringBuilder(concept.direction().displayName());
    final Thresholds thresholds = concept.thresholdsFor(metric.getId());
    if (thresholds != null) {
      // Any non-neutral direction other than higher-is-worse gets "<", so a lower-is-better limit
      // reads "warning < 20".
      @NonNls final String operator = concept.direction() == Direction.HIGHER_IS_WORSE ? ">" : "<";
      // Warning and error are checked separately, so a concept with only an error threshold yields
      // "direction · error > 85 %".
      if (thresholds.warn() != null) {
        text.append(" · ")
          .append(limitText(ThresholdLevel.WARNING, operator, format.apply(thresholds.warn().doubleValue())));
      }
      if (thresholds.error() != null) {
        text.append(" · ")
          .append(limitText(ThresholdLevel.ERROR, operator, format.apply(thresholds.error().doubleValue())));
      }
    }
    return text.toString();
  }

  /**
   * The status column, one string — "Higher is worse · warning > 70 % · error
   * > 85 % (profile)". {@code null} when the metric is neutral and carries no
   * limits, so there is nothing to judge.
   */
  @Nullable
  @Nls
  public static String effectiveThresholds(@NotNull final MetricInstance instance) {
    // A metric missing from the catalog has a null concept and is then treated as neutral.
    final MetricConcept concept =
      MetricCatalog.getInstance().conceptFor(instance.getMetric().getId());
    final Direction direction = concept == null ? Direction.NEUTRAL : concept.direction();
    final List<String> limits = limitTexts(instance);
    // Profile limits on a neutral metric are still shown; only neutral with nothing at all yields
    // null.
    if (direction == Direction.NEUTRAL && limits.isEmpty()) {
      return null;
    }
    final List<String> parts = new ArrayList<>();
    if (direction != Direction.NEUTRAL) {
      parts.add(direction.displayName());
    }
    if (limits.isEmpty()) {
      // With no effective limits, the text depends on the bundled defaults: if any reference value
      // exists, the limits were switched off ("threshold.off"); otherwise none were ever defined
      // ("threshold.none").
      final boolean switchedOff = hasReference(instance.getMetric());
      parts.add(MetricHelpBundle.message(switchedOff ? "threshold.off" : "threshold.none"));
    }
    parts.addAll(limits);
    return String.join(" · ", parts);
  }

  /** The limit column — the bare value list, or an em dash when there is none. */
  @NotNull
  @Nls
  public static String limitsSummary(@NotNull final MetricInstance instance) {
    // Reuses limitTexts, so profile-sourced limits carry their source note here as well.
    final List<String> limits = limitTexts(instance);
    return limits.isEmpty() ? NO_LIMITS : String.join(" · ", limits);
  }

  /**
   * One text per effective limit; a limit set by the profile names its source.
   */
  private static List<String> limitTexts(final MetricInstance instance) {
    final Metric metric = instance.getMetric();
    final List<String> texts = new ArrayList<>();
    // Texts keep the order returned by effectiveLimits, and each side's operator comes from Side.
    for (final Limit limit : ThresholdResolver.effectiveLimits(instance)) {
      final StringBuilder text = new StringBuilder(
        limitText(limit.level(), limit.side().operator(), formatLimit(metric, limit.value())));
      // Only profile limits are labelled; limits from the bundled defaults are shown without a
      // source.
      if (limit.source() == Source.PROFILE) {
        text.append(" (").append(sourceText(Source.PROFILE)).append(')');
      }
      texts.add(text.toString());
    }
    return texts;
  }

  /** "warning > 85 %" — level, operator and value. */
  @Nls
  private static String limitText(
    final ThresholdLevel level,
    @NonNls final String operator,
    final String value) {
    // Any level other than ERROR falls back to the warning key.
    final String key =
      level == ThresholdLevel.ERROR ? "help.threshold.error" : "help.threshold.warning";
    return MetricHelpBundle.message(key) + ' ' + operator + ' ' + value;
  }

  /** Whether the bundled defaults carry anything for this metric at all. */
  private static boolean hasReference(final Metric metric) {
    // Tries every Side and ThresholdLevel pair and stops at the first non-null reference value.
    for (final Side side : Side.values()) {
      for (final ThresholdLevel level : ThresholdLevel.values()) {
        if (ThresholdResolver.referenceValue(metric, side, level) != null) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * A limit with as many fraction digits as it needs, up to
   * {@link #MAX_LIMIT_DECIMALS}. Ratio limits are shown as percent.
   */
  @NotNull
  public static String formatLimit(@NotNull final Metric metric, final double value) {
    final boolean ratio = metric.getAggregation() == Aggregation.RATIO;
    // Ratios are scaled by 100 exactly in BigDecimal, so 0.705 becomes 70.5 with no binary
    // rounding noise.
    final BigDecimal scaled =
      ratio ? BigDecimal.valueOf(value).movePointRight(2) : BigDecimal.valueOf(value);
    // The scale of the stripped value counts the digits needed: 70.5 gives 1, 12.3456 gives 4, and
    // 100 strips to 1E+2 with scale -2, which is clamped to 0; anything past six digits is cut to
    // six.
    final int decimals =
      Math.min(MAX_LIMIT_DECIMALS, Math.max(0, scaled.stripTrailingZeros().scale()));
    if (decimals <= 2) {
      // Up to two decimals the catalog's format is used; the flag asks for
      // fraction digits when the limit is not integral.
      return MetricValueFormat.format(metric, value, value != Math.rint(value));
    }
    // Three to six digits bypass MetricValueFormat: a ratio of 0.123456 prints as 12.3456 plus
    // "%", grouped and separated for the current locale.
    final NumberFormat format = NumberFormat.getNumberInstance(StauLocale.current());
    format.setMinimumFractionDigits(decimals);
    format.setMaximumFractionDigits(decimals);
    return format.format(scaled) + (ratio ? "%" : "");
  }

  private static String sourceText(final Source source) {
    // Every source other than PROFILE maps to the reference text.
    final String key =
      source == Source.PROFILE ? "threshold.source.profile" : "threshold.source.reference";
    return MetricHelpBundle.message(key);
  }

  /**
   * What the status cell says about one metric.
   *
   * @return {@code null} when no limit applies
   */
  @Nullable
  @Nls
  public static String cellTooltip(
    @NotNull final Metric metric,
    final double value,
    @NotNull final Assessment assessment) {
    final Limit crossed = assessment.crossed();
    // NONE means no limit applies; OK lists every limit that was checked; WARNING and ERROR
    // describe only the crossed limit.
    return switch (assessment.severity()) {
      case NONE -> null;
      case OK -> {
        // Each limit becomes a localized "level operator value" fragment, and the fragments are
        // joined with commas.
        final String limits = assessment.limits().stream()
          .map(limit -> MetricHelpBundle.message(
            limit.level() == ThresholdLevel.ERROR ? "threshold.limit.error" : "threshold.limit.warning",
            limit.side().operator(), formatLimit(metric, limit.value())))
          .collect(Collectors.joining(", "));
        yield MetricHelpBundle.message("threshold.cell.ok", limits);
      }
      case WARNING, ERROR -> {
        // Warning and error assessments must name a crossed limit; this is checked only when
        // assertions are enabled.
        assert crossed != null;
        // The message key follows the crossed limit's level, not the assessment's severity.
        final String key = crossed.level() == ThresholdLevel.ERROR
          ? "threshold.cell.error" : "threshold.cell.warning";
        yield MetricHelpBundle.message(
          key, MetricValueFormat.format(metric, value),
          crossed.side().operator(), formatLimit(metric, crossed.value()),
          sourceText(crossed.source()));
      }
    };
  }
}
