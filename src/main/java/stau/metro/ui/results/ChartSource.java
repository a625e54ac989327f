/*
 * Gives the chart dialog its list of selectable metrics, the metric to preselect and a lookup from
 * a metric to its ChartData. The dialog is expected to call initial() first and then data()
 * whenever the selection changes. of() adapts one precomputed ChartData to this contract.
 */
package stau.metro.ui.results;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;

/**
 * What the chart dialog needs: the metrics offered by the dialog's selector, the initially
 * selected one and a way to obtain a metric's data through {@link #data(Metric)}.
 */
public interface ChartSource {
  /** Metrics offered by the dialog's selector. */
  @NotNull
  List<Metric> metrics();

  /** The metric selected when the dialog opens. */
  @NotNull
  Metric initial();

  /** The data of {@code metric}. */
  @NotNull
  ChartData data(@NotNull Metric metric);

  /** A source with a single, already computed chart. */
  static @NotNull ChartSource of(@NotNull ChartData data) {
    // The anonymous source captures data and never computes anything, so every call is cheap and
    // returns the same instance.
    return new ChartSource() {
      @Override
      public @NotNull List<Metric> metrics() {
        // The selector gets exactly one entry, the metric of the captured data.
        return List.of(data.metric());
      }

      @Override
      public @NotNull Metric initial() {
        return data.metric();
      }

      @Override
      public @NotNull ChartData data(@NotNull Metric metric) {
        // The argument is ignored: any metric, including one not in metrics(), yields the captured
        // data.
        return data;
      }
    };
  }
}
