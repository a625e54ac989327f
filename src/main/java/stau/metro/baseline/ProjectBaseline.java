/*
 * Keeps the project's accepted findings as one volatile Acceptances value, which the platform
 * persists through getState and restores through loadState. accept, remove and createFrom each
 * derive a new value from the current one and pass it to change, the single in-process write path.
 * Both change and loadState skip a value equal to the current one, otherwise swap it in and notify
 * BaselineListener subscribers through publish. loadState may run off the EDT, so its notification
 * is then deferred to the EDT.
 */
package stau.metro.baseline;

import com.intellij.ide.SaveAndSyncHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.concurrency.ThreadingAssertions;

import java.util.Collection;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.profile.MetricsProfile;
import stau.metro.run.MetricsRun;

/**
 * Project-scoped, persisted source of truth for the accepted metric findings, stored in
 * {@code stau-metro-baseline.xml}. {@link #getState}/{@link #loadState} serialize, an identical
 * in-memory state publishes nothing (no self-trigger), and a change schedules a project save —
 * unless the project is the default one or the IDE runs in unit test mode.
 *
 * <p>Changes — accepting, removing — run on the EDT in one swap of the immutable
 * {@link Acceptances}, so writers cannot lose each other's updates.
 */
@Service(Service.Level.PROJECT)
@State(name = "StauMetroBaseline", storages = @Storage(ProjectBaseline.FILE_NAME))
public final class ProjectBaseline implements PersistentStateComponent<Element> {

    @NonNls
    public static final String FILE_NAME = "stau-metro-baseline.xml";

    /**
     * Used for save scheduling, disposal checks and the message bus, and its string form is passed
     * to BaselineXml.read.
     */
    private final Project project;

    /** Replaced wholesale; reads from any thread see a consistent snapshot. */
    private volatile Acceptances acceptances = Acceptances.NONE;

    public ProjectBaseline(@NotNull Project project) {
        this.project = project;
    }

    public static @NotNull ProjectBaseline getInstance(@NotNull Project project) {
        return project.getService(ProjectBaseline.class);
    }

    /**
     * acceptancesOf relies on this, so a null, default or disposed project yields Acceptances.NONE
     * without looking up the service.
     */
    public static boolean isAvailable(@Nullable Project project) {
        return project != null && !project.isDefault() && !project.isDisposed();
    }

    /** Read-only snapshot of the project's acceptances, for callers outside this package. */
    public static @NotNull Acceptances acceptancesOf(@Nullable Project project) {
        return isAvailable(project)
            ? getInstance(project).getAcceptances() : Acceptances.NONE;
    }

    public @NotNull Acceptances getAcceptances() {
        return acceptances;
    }

    /** Accepts the given findings and persists; a no-op (no write, no event) when nothing changes. */
    public void accept(@NotNull Collection<Acceptance> accepted) {
        change(acceptances.with(accepted));
    }

    /** Drops the given acceptances. */
    public void remove(@NotNull Collection<Acceptance.Key> removed) {
        change(acceptances.without(removed));
    }

    /**
     * Applies a baseline of the given run under the given profile to the acceptances and
     * returns the baseline's count of accepted findings.
     */
    public int createFrom(@NotNull MetricsRun run, @NotNull MetricsProfile profile) {
        // withBaselineOf yields both the new acceptances and a count; the count is returned even
        // when change finds the value unchanged and writes nothing.
        Acceptances.Baseline baseline = acceptances.withBaselineOf(run, profile);
        change(baseline.acceptances());
        return baseline.accepted();
    }

    private void change(@NotNull Acceptances changed) {
        // The equality check and the swap assume EDT-only writers; a call from any other thread
        // fails this assertion before anything is stored.
        ThreadingAssertions.assertEventDispatchThread();
        // Returning here on an equal value skips both the save and the event, so re-accepting the
        // same findings is silent.
        if (changed.equals(acceptances)) {
            return;
        }
        acceptances = changed;
        // No save trigger for the default project or in unit test mode.
        if (!project.isDefault() && !ApplicationManager.getApplication().isUnitTestMode()) {
            // The scheduled save is what later makes the platform call getState and write the
            // file.
            SaveAndSyncHandler.getInstance().scheduleProjectSave(project);
        }
        // Publishing comes after the assignment, so listeners calling getAcceptances see the new
        // value.
        publish();
    }

    // --- PersistentStateComponent ------------------------------------------------------

    @Override
    public @NotNull Element getState() {
        // Serializes whatever snapshot the volatile field holds at the moment the platform asks.
        return BaselineXml.write(acceptances);
    }

    @Override
    public void loadState(@NotNull Element state) {
        // If the read value equals the current one, nothing is stored and nothing is published.
        Acceptances read = BaselineXml.read(state, project.toString());
        if (read.equals(acceptances)) {
            return;
        }
        acceptances = read;
        // On the EDT listeners are notified at once; otherwise the event is queued and dropped if
        // the project is disposed first.
        if (ApplicationManager.getApplication().isDispatchThread()) {
            publish();
        } else {
            // Disposal-tied so a late loadState can't publish to a disposing project.
            ApplicationManager.getApplication().invokeLater(this::publish, project.getDisposed());
        }
    }

    /**
     * Routes the no-stored-state case through loadState with an empty "state" element, so it
     * follows the same read, compare and publish steps.
     */
    public void noStateLoaded() {
        loadState(new Element("state"));
    }

    private void publish() {
        // This check covers both direct calls from change and deferred ones from loadState.
        if (!project.isDisposed()) {
            project.getMessageBus().syncPublisher(BaselineListener.TOPIC).baselineChanged();
        }
    }
}
