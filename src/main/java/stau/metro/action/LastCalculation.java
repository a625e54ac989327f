/*
 * Holds the scope and profile of the most recent metrics calculation for each project, so that the
 * repeat action can run it again. MetricsLauncher writes it before every run, and the repeat
 * action reads it.
 */
package stau.metro.action;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.profile.MetricsProfile;

/**
 * Grundlage für „Berechnung wiederholen“.
 *
 * <p>Hält als reines <em>In-Memory</em>-Schema fest, <em>was</em> zuletzt berechnet wurde: Bereich und Profil.
 */
@Service(Service.Level.PROJECT)
public final class LastCalculation {

  /**
   * Pairs the two inputs a run needs. Both are held by reference, so a repeat reuses the very
   * scope object that was launched.
   */
  public record Request(@NotNull AnalysisScope scope, @NotNull MetricsProfile profile) {
  }

  /** Volatile, damit die wiederholte Ausführung den zuletzt geschriebenen Wert sieht. */
  @Nullable private volatile Request last = null;

  @NotNull
  public static LastCalculation getInstance(@NotNull Project project) {
    return project.getService(LastCalculation.class);
  }

  /** Merkt sich den zuletzt ausgeführten Berechnungsauftrag. Ersetzt den vorherigen. */
  public void remember(@NotNull AnalysisScope scope, @NotNull MetricsProfile profile) {
    // One write of a new record replaces scope and profile together, so a reader never sees one
    // request's scope paired with another's profile.
    last = new Request(scope, profile);
  }

  /** Vergisst den letzten Auftrag. */
  public void clear() {
    last = null;
  }

  /** Der zuletzt gemerkte Auftrag oder <code>null</code>, wenn noch nichts berechnet wurde. */
  @Nullable
  public Request get() {
    return last;
  }
}
