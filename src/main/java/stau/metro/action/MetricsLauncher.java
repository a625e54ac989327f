/*
 * Starts a metrics run for a chosen scope and profile and decides, once it finishes, whether to
 * open the result view or only show a balloon notice. launch first records the request in
 * LastCalculation. It then runs a MetricsRunner whose onFinish stamps the run with its origin,
 * hands it to the run history, and checks three things in order: missing results or an empty
 * changed-files scope, then the warnings-only filter, then the result view. The message and
 * profile helpers are shared with the repeat action.
 */
package stau.metro.action;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.wm.ToolWindowManager;

import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;
import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricsProfile;
import stau.metro.profile.MetricsProfileRepository;
import stau.metro.run.MetricsRun;
import stau.metro.run.MetricsRunner;
import stau.metro.run.RunHistory;
import stau.metro.scope.ChangedFilesScope;
import stau.metro.ui.results.MetricsView;

/**
 * Der Rahmen um den {@link MetricsRunner}: startet die Berechnung und zeigt ihr Ergebnis
 * im Ergebnisfenster. Die Wahl von Profil und Bereich ist vorgelagert – hierhin zieht
 * nur noch der gewählte Auftrag.
 */
final class MetricsLauncher {

  private MetricsLauncher() {
  }

  /**
   * Merkt sich den Auftrag für eine spätere Wiederholung und startet die Berechnung. Das
   * Ergebnisfenster erscheint erst, wenn die Berechnung beendet ist.
   */
  static void launch(
      @NotNull Project project,
      @NotNull AnalysisScope scope,
      @NotNull MetricsProfile profile,
      boolean onlyWarnings) {

    // Fuer „Berechnung wiederholen“: der zuletzt gewaehlte Auftrag.
    LastCalculation.getInstance(project).remember(scope, profile);

    // The run is created outside the runner so that execute fills the same instance that onFinish
    // later reads.
    MetricsRun run = new MetricsRun();
    new MetricsRunner(project, scope) {
      @Override
      public void onFinish() {
        // The origin is set before the history save, so the stored run already carries its profile
        // and scope.
        run.setOrigin(profile, scope);
        RunHistory.getInstance(project).saveInBackground(run);

        // Ohne Ergebnis oder ohne Dateien im Bereich: nur ein Hinweis statt des Ergebnisfensters.
        if (!run.hasResults() || isWithoutFiles(getScope())) {
          tell(project, noResultsMessage(run, profile, getScope()));
          return;
        }
        // Nur Warnungen gewünscht, aber keine Metrik überschreitet ihre Schwelle.
        if (onlyWarnings && !run.hasWarnings(profile)) {
          tell(project, MetroBundle.message("ui.run.nothing-exceeds"));
          return;
        }
        new MetricsView(project).show(run, profile, scope, onlyWarnings);
      }
    }.execute(profile, run);
  }

  // Ein Änderungs-Bereich, der keine einzige Datei enthält.
  private static boolean isWithoutFiles(AnalysisScope scope) {
    // Returns false for every scope that is not a ChangedFilesScope, whatever that scope contains.
    return scope instanceof ChangedFilesScope changed && changed.getFiles().isEmpty();
  }

  /**
   * Der Hinweistext für einen Lauf ohne Ergebnis: das Profil hat keine aktiven Metriken, der
   * Änderungs-Bereich ist leer, oder die Metriken lieferten keine Werte.
   */
  @NotNull
  static String noResultsMessage(
      @NotNull MetricsRun run, @NotNull MetricsProfile profile, @NotNull AnalysisScope scope) {
    // A null set skips this case. Only a non-null empty set means that the profile had no enabled
    // metrics.
    Set<Metric> calculated = run.getCalculatedMetrics();
    if (calculated != null && calculated.isEmpty()) {
      return MetroBundle.message("profile.has.no.enabled.metrics", profile.getName());
    }
    // For example, an empty calculated set gives the no-enabled-metrics text. A null set with an
    // empty changed-files scope gives the nothing-changed text with its reference. Anything else
    // falls through to the got-no-values text.
    return scope instanceof ChangedFilesScope changed && isWithoutFiles(changed)
        ? MetroBundle.message("scope.changed-files.nothing", changed.getReference())
        : MetroBundle.message("profile.metrics.got.no.values", profile.getName());
  }

  /**
   * Das Profil in seiner aktuellen Gestalt.
   *
   * @return das aktuelle Profil; <code>null</code>, wenn es nicht mehr existiert.
   */
  @Nullable
  static MetricsProfile currentVersionOf(@NotNull MetricsProfile profile) {
    return MetricsProfileRepository.getInstance().currentVersionOf(profile);
  }

  /**
   * Every notice from the launcher and the repeat action goes through here as an info balloon
   * under the StauMetro id.
   */
  static void tell(@NotNull Project project, @Nls String text) {
    // Ein bereits geschlossenes Projekt bekommt keine Meldung mehr.
    if (project.isDisposed()) {
      return;
    }
    ToolWindowManager.getInstance(project)
        .notifyByBalloon("StauMetro", MessageType.INFO, text);
  }
}
