/*
 * Decides whether a metrics run passes by walking every metric level, resolving each metric's
 * warning limits from the profile and assessing every measured element's value. When a baseline
 * run is given, the same element's severity there is assessed with the same limits and only a
 * worse severity counts. Each crossing is skipped, counted as accepted, or collected as a Failure.
 * The failures are sorted by WORST_FIRST and packed with an exit code into an immutable Verdict.
 * The shorter judge overload passes Acceptances.NONE.
 */
package stau.metro.cli;

import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.baseline.Acceptances;
import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.hotspots.Crossing;
import stau.metro.profile.MetricsProfile;
import stau.metro.run.MetricsResult;
import stau.metro.run.MetricsRun;
import stau.metro.thresholds.Assessment;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.Severity;
import stau.metro.thresholds.ThresholdResolver;

/**
 * The pass/fail verdict of a metrics run against the profile's warning thresholds.
 *
 * <p>With a baseline, a value fails only when its severity is worse than in the baseline; without
 * one, every value at or above the failing severity fails. The failing severity is an error, or a
 * warning when asked to fail on warnings.
 */
public final class QualityGate {
    /**
     * Worst first: the gravest crossing, then the one furthest past its line, then a stable order
     * by where it is and which metric it names, so the same code produces the same output.
     */
    private static final Comparator<Failure> WORST_FIRST = Comparator
            .comparing((Failure failure) -> failure.crossing().severity()).reversed()
            .thenComparing(Comparator.comparingDouble((Failure failure) -> failure.crossing().excess()).reversed())
            .thenComparing(Failure::level)
            .thenComparing(Failure::element, StringUtil::naturalCompare)
            .thenComparing(failure -> failure.crossing().metric().getId());

    private QualityGate() {}

    public static @NotNull Verdict judge(
            @NotNull MetricsRun run,
            @Nullable MetricsRun baseline,
            @NotNull MetricsProfile profile,
            boolean failOnWarnings
    ) {
        return judge(run, baseline, profile, failOnWarnings, Acceptances.NONE);
    }

    /**
     * @param failOnWarnings also fail on the warnings that do not reach the error line.
     * @param acceptances crossings judged affordable. Matched crossings are <i>not</i> failures —
     *     but they are counted in the verdict.
     */
    public static @NotNull Verdict judge(
            @NotNull MetricsRun run,
            @Nullable MetricsRun baseline,
            @NotNull MetricsProfile profile,
            boolean failOnWarnings,
            @NotNull Acceptances acceptances
    ) {
        var failures = new ArrayList<Failure>();
        var notCompared = new LinkedHashSet<Metric>();
        int accepted = 0;
        // The comparisons below treat a later Severity as worse: with failOnWarnings false, a
        // WARNING compares below ERROR and is skipped.
        Severity failing = failOnWarnings ? Severity.WARNING : Severity.ERROR;

        for (MetricLevel level : MetricLevel.values()) {
            MetricsResult results = run.getResults(level);
            MetricsResult before = baseline == null ? null : baseline.getResults(level);
            // Holds the metrics the baseline measured at this level, so a metric it never measured
            // can be told apart from one it measured.
            Set<Metric> measuredBefore = before == null ? Set.of() : Set.of(before.getMetrics());

            for (Metric metric : results.getMetrics()) {
                var limits = ThresholdResolver.warningLimits(profile.getMetricInstance(metric));
                if (limits.isEmpty()) {
                    continue; // a metric the profile judges without thresholds cannot fail a build
                }
                // notCompared is keyed by metric alone, so a metric missing from the baseline at
                // several levels is named once.
                if (before != null && !measuredBefore.contains(metric)) {
                    // No value to compare with is not a regression — and not a pass. Name it.
                    notCompared.add(metric);
                    continue;
                }

                for (String element : results.getMeasuredObjects()) {
                    // The value may be null for an element without one; requireNonNull later
                    // relies on any assessment at the failing severity having come from a value
                    // and naming its crossed limit.
                    Double current = results.getValueForMetric(metric, element);
                    Assessment now = ThresholdResolver.assess(limits, current);
                    if (now.severity().compareTo(failing) < 0) {
                        continue;
                    }

                    // For example, with failing set to ERROR, a baseline WARNING that is now ERROR
                    // fails, while ERROR in both runs passes although it is still over the line.
                    Severity then = before == null
                            ? Severity.NONE
                            : ThresholdResolver.assess(limits, before.getValueForMetric(metric, element)).severity();
                    // With a baseline only a step in the wrong direction fails the gate; without
                    // one every crossing at the failing severity does.
                    if (before == null || now.severity().compareTo(then) > 0) {
                        Limit crossed = Objects.requireNonNull(now.crossed());
                        double value = Objects.requireNonNull(current);
                        // Acceptances are checked only for crossings that would otherwise fail, so
                        // accepted counts exactly the failures that were waived.
                        if (acceptances.covers(metric, element, value, crossed)) {
                            accepted++;
                            continue;
                        }
                        failures.add(new Failure(level, element,
                                new Crossing(metric, value, crossed, now.severity(), Crossing.excess(value, crossed)),
                                then));
                    }
                }
            }
        }

        failures.sort(WORST_FIRST);
        // The exit code only tells whether a baseline was given; accepted crossings and metrics
        // not compared leave it at OK.
        ExitCode exitCode = failures.isEmpty()
                ? ExitCode.OK
                : baseline == null ? ExitCode.THRESHOLD_EXCEEDED : ExitCode.WORSE_THAN_BASELINE;
        return new Verdict(failures, notCompared, exitCode, accepted);
    }

    /**
     * One thing the gate refused to wave through.
     *
     * @param baseline how the value stood in the baseline — {@link Severity#NONE} when it crossed
     *     no line there, or when there was no baseline.
     */
    public record Failure(
            @NotNull MetricLevel level,
            @NotNull String element,
            @NotNull Crossing crossing,
            @NotNull Severity baseline
    ) {}

    public record Verdict(
            @NotNull List<Failure> failures,
            @NotNull Set<Metric> notCompared,
            @NotNull ExitCode exitCode,
            int accepted
    ) {
        public Verdict {
            // Copying keeps the verdict from changing when the caller's collections change;
            // the set copy keeps the first-seen order of the LinkedHashSet.
            failures = List.copyOf(failures);
            notCompared = Collections.unmodifiableSet(new LinkedHashSet<>(notCompared));
        }
    }
}
