/*
 * Builds the two baseline menu actions for one element: one accepts its threshold crossings, the
 * other removes metrics that are already accepted. A caller first derives the crossings from a
 * MetricsResult with the static crossings method, then passes them to items. items reads the
 * current acceptances to decide which metric keys can be removed and wraps both lists in the inner
 * actions. The inner actions are non-static and call back into the outer accept and remove, which
 * hand the work to the project's ProjectBaseline instance. Each action copies its list when built,
 * so the menu reflects the baseline as it was when items ran.
 */
package stau.metro.ui.results;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.baseline.Acceptance;
import stau.metro.baseline.Acceptances;
import stau.metro.baseline.ProjectBaseline;
import stau.metro.core.Metric;
import stau.metro.hotspots.Crossing;
import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricInstance;
import stau.metro.run.MetricsResult;
import stau.metro.thresholds.Assessment;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.ThresholdResolver;

/// Accept/remove actions for the project's baseline.
final class AcceptanceActions {

    /**
     * Project whose baseline every lookup and change goes to; it is also the parent of the reason
     * dialog.
     */
    private final Project project;

    AcceptanceActions(@NotNull Project project) {
        this.project = project;
    }

    boolean isAvailable() {
        return ProjectBaseline.isAvailable(project);
    }

    /// Current acceptances of the project's baseline.
    @NotNull Acceptances acceptances() {
        return ProjectBaseline.acceptancesOf(project);
    }

    /// Accept and remove menu items for [element]: accept covers every
    /// given crossing in one approval, remove every given metric that is
    /// already accepted for the element.
    @NotNull List<AnAction> items(@NotNull String name, @NotNull String element,
                                  @NotNull List<Crossing> crossings,
                                  @NotNull Collection<Metric> metrics) {
        // Only metrics that already have an acceptance for this element become keys; the rest are
        // skipped, so an empty list yields a disabled remove item rather than no item.
        List<Acceptance.Key> removable = new ArrayList<>();
        Acceptances current = acceptances();
        for (Metric metric : metrics) {
            if (current.get(metric, element) != null) {
                removable.add(Acceptance.Key.of(metric, element));
            }
        }
        // Always exactly two actions, accept first. Both are built even when their lists are
        // empty, and their update methods then disable them.
        return List.of(
                new AcceptAction(name, element, crossings),
                new RemoveAcceptanceAction(removable)
        );
    }

    void accept(@NotNull String element, @NotNull List<Crossing> crossings, @Nullable String reason) {
        // Each crossing becomes one Acceptance that records the crossing's current value and the
        // shared reason, and all of them go to the baseline in a single accept call.
        List<Acceptance> accepted = crossings.stream()
                .map(crossing -> new Acceptance(crossing.metric(), element, crossing.value(), reason))
                .toList();
        ProjectBaseline.getInstance(project).accept(accepted);
    }

    void remove(@NotNull Collection<Acceptance.Key> keys) {
        ProjectBaseline.getInstance(project).remove(keys);
    }

    /// Current warning crossings of one element across the given
    /// metrics, in `instances` order.
    static @NotNull List<Crossing> crossings(@NotNull MetricsResult results, @NotNull String element,
                                             @NotNull Collection<MetricInstance> instances) {
        // Uses only warning limits, not the effective limits the chart uses, and keeps the order
        // of instances.
        List<Crossing> crossings = new ArrayList<>();
        for (MetricInstance instance : instances) {
            Metric metric = instance.getMetric();
            // The value may be null when the element has no result for the metric; assess is given
            // it as is.
            Double value = results.getValueForMetric(metric, element);
            Assessment assessment = ThresholdResolver.assess(
                    ThresholdResolver.warningLimits(instance), value);
            if (assessment.severity().isProblem()) {
                // Relies on assess reporting a problem severity only together with a value and a
                // crossed limit; otherwise requireNonNull throws NullPointerException.
                double v = Objects.requireNonNull(value);
                Limit crossed = Objects.requireNonNull(assessment.crossed());
                crossings.add(new Crossing(metric, v, crossed,
                        assessment.severity(),
                        Crossing.excess(v, crossed)));
            }
        }
        return crossings;
    }

    /// The reason to prefill the dialog with: the accepted reason,
    /// when every crossing is accepted with the same one — null otherwise.
    private @Nullable String currentReason(@NotNull String element, @NotNull List<Crossing> crossings) {
        Acceptances current = acceptances();
        // Traced: two crossings accepted with reasons "legacy" and "legacy" give "legacy". One
        // unaccepted crossing, a null reason or a differing reason gives null. An empty list skips
        // the loop and also gives null.
        String reason = null;
        for (Crossing crossing : crossings) {
            Acceptance acceptance = current.get(crossing.metric(), element);
            String each = acceptance == null ? null : acceptance.reason();
            if (each == null || (reason != null && !reason.equals(each))) {
                return null;
            }
            reason = each;
        }
        return reason;
    }

    /// "Accept…" — one approval, with a reason asked for, for every given
    /// crossing of the element. Enabled only while there is something to
    /// accept.
    private final class AcceptAction extends DumbAwareAction {

        /**
         * Used only to fill the prompt text.
         */
        private final String name;
        private final String element;
        private final List<Crossing> crossings;

        AcceptAction(@NotNull String name, @NotNull String element, @NotNull List<Crossing> crossings) {
            super(MetroBundle.message("baseline.accept.action"), MetroBundle.message("baseline.accept.hint"), null);
            this.name = name;
            this.element = element;
            // Copied so that later changes to the caller's list do not change what this action
            // accepts.
            this.crossings = List.copyOf(crossings);
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            // update only reads a field, so it runs on the event dispatch thread.
            return ActionUpdateThread.EDT;
        }

        @Override
        public void update(@NotNull AnActionEvent event) {
            event.getPresentation().setEnabled(!crossings.isEmpty());
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent event) {
            // The same check as update, so an empty list never opens the dialog.
            if (crossings.isEmpty()) {
                return;
            }
            String prompt = MetroBundle.message("baseline.accept.prompt", name);
            // The dialog is prefilled with the shared existing reason, if any. A null return means
            // the dialog was cancelled, and then nothing is stored.
            String reason = Messages.showInputDialog(project, prompt,
                    MetroBundle.message("baseline.accept.title"),
                    null, currentReason(element, crossings), null);
            if (reason != null) {
                accept(element, crossings, reason);
            }
        }
    }

    /// "Remove from baseline" for the given acceptances.
    /// Enabled only while there is something to remove.
    private final class RemoveAcceptanceAction extends DumbAwareAction {

        private final List<Acceptance.Key> keys;

        RemoveAcceptanceAction(@NotNull List<Acceptance.Key> keys) {
            super(MetroBundle.message("baseline.remove.action"), MetroBundle.message("baseline.remove.hint"), null);
            // Copied so the removable set stays fixed from when items computed it.
            this.keys = List.copyOf(keys);
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            return ActionUpdateThread.EDT;
        }

        @Override
        public void update(@NotNull AnActionEvent event) {
            event.getPresentation().setEnabled(!keys.isEmpty());
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent event) {
            // Repeats the check from update, so an empty key list never reaches the baseline.
            if (!keys.isEmpty()) {
                remove(keys);
            }
        }
    }
}
