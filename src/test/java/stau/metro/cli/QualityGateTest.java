/*
 * Checks the verdicts of the headless command's quality gate on the shop sample, judged by a
 * profile that warns above a cyclomatic complexity of 5 and errs above 10: Pricing.price (7) is
 * the one warning.
 */
package stau.metro.cli;

import java.util.List;

import org.junit.jupiter.api.Test;

import stau.metro.baseline.Acceptance;
import stau.metro.baseline.Acceptances;
import stau.metro.cli.QualityGate.Verdict;
import stau.metro.core.Metric;
import stau.metro.profile.MetricInstance;
import stau.metro.profile.MetricsProfile;
import stau.metro.profile.Side;
import stau.metro.profile.ThresholdLevel;
import stau.metro.profile.ThresholdSetting;
import stau.metro.thresholds.Severity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stau.metro.MeasuredShop.metric;
import static stau.metro.MeasuredShop.run;

class QualityGateTest {

  /**
   * The element key the run uses for the method, with its parameter types fully qualified.
   */
  private static final String PRICE = "shop.Pricing.price(int, boolean, java.lang.String)";

  private final Metric complexity = metric("method.cc");
  private final MetricsProfile profile = profile();

  /**
   * Only cyclomatic complexity is enabled. It warns above 5 and errs above 10, so Pricing.price,
   * at 7, crosses the warning only.
   */
  private MetricsProfile profile() {
    MetricInstance instance = new MetricInstance(complexity);
    instance.setEnabled(true);
    instance.setThreshold(Side.ABOVE, ThresholdLevel.WARNING, new ThresholdSetting.Custom(5));
    instance.setThreshold(Side.ABOVE, ThresholdLevel.ERROR, new ThresholdSetting.Custom(10));
    return new MetricsProfile("Gate", List.of(instance));
  }

  @Test
  void withoutBaselineEveryCrossingAtTheFailingSeverityFails() {
    // The fourth argument says whether warnings fail. Passed as false, the single warning leaves
    // the gate at OK.
    assertEquals(ExitCode.OK, QualityGate.judge(run(), null, profile, false).exitCode());

    Verdict verdict = QualityGate.judge(run(), null, profile, true);
    assertEquals(ExitCode.THRESHOLD_EXCEEDED, verdict.exitCode());
    assertEquals(1, verdict.failures().size());
    QualityGate.Failure failure = verdict.failures().getFirst();
    assertEquals(PRICE, failure.element());
    assertEquals(7, failure.crossing().value());
    assertEquals(Severity.WARNING, failure.crossing().severity());
  }

  @Test
  void acceptedFindingsAreCountedNotListed() {
    // The acceptance names the metric, the element and the value 7 found in the run, with a
    // reason.
    Acceptances accepted = Acceptances.of(List.of(new Acceptance(complexity, PRICE, 7, "legacy pricing")));
    Verdict verdict = QualityGate.judge(run(), null, profile, true, accepted);
    assertTrue(verdict.failures().isEmpty());
    // The accepted crossing is counted instead of listed, so the gate passes even though warnings
    // fail.
    assertEquals(1, verdict.accepted());
    assertEquals(ExitCode.OK, verdict.exitCode());
  }
}
