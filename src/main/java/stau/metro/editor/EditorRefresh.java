/*
 * Listens for profile edits and profile switches and answers both by restarting the highlighting
 * daemon in every open project, so hints and threshold problems are recomputed against the current
 * profile.
 */
package stau.metro.editor;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import stau.metro.profile.MetricsProfile;
import stau.metro.profile.ProfileChangeListener;
import stau.metro.profile.ProfileSelectionListener;

/**
 * Restarts highlighting in every open project when a metrics profile changes or another one is
 * selected.
 */
public final class EditorRefresh implements ProfileChangeListener, ProfileSelectionListener {
    /**
     * Not localized; it only labels the restart request.
     */
    @NonNls
    private static final String REASON = "Stau Metro thresholds or language changed";

    @Override
    public void profileChanged(@NotNull String profileName) {
        restartHighlighting();
    }

    @Override
    public void profileSelected(@NotNull MetricsProfile profile) {
        restartHighlighting();
    }

    public static void restartHighlighting() {
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            // Disposed projects are skipped so that no restart is requested of a project that is
            // closing.
            if (!project.isDisposed()) {
                DaemonCodeAnalyzer.getInstance(project).restart(REASON);
            }
        }
    }
}
