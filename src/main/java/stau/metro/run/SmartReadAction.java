/*
 * Runs a computation under the read lock once indexing is done, carrying its value out through a
 * Ref set inside the read action. Off the dispatch thread it loops: it checks for cancellation,
 * waits for smart mode, then tries a nonblocking read that returns false if dumb mode has come
 * back, and repeats until one attempt runs. On the dispatch thread it runs one blocking read right
 * away, with no dumb check. run adapts a Runnable onto compute.
 */
package stau.metro.run;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * Reads that may have to wait for the indexing to finish.
 *
 * <p>On a background thread the action waits for smart mode and runs in a nonblocking read
 * action, retried whenever dumb mode has begun again before it ran. On the dispatch thread
 * nothing waits: the action runs in a blocking read action right away.
 */
public final class SmartReadAction {

    private SmartReadAction() {
    }

    /**
     * Runs the action as one smart read action, and returns its result. Must not be called
     * from inside a read action off the dispatch thread.
     */
    public static <T> T compute(@NotNull Project project, @NotNull Computable<T> action) {
        boolean background = !ApplicationManager.getApplication().isDispatchThread();
        // waitForSmartMode is called before any read lock is taken here, so a caller already
        // holding one would wait while still holding it.
        assert !background || !ApplicationManager.getApplication().isReadAccessAllowed()
                : "SmartReadAction cannot wait for indexing inside a read action";
        DumbService dumbService = DumbService.getInstance(project);
        while (true) {
            ProgressManager.checkCanceled();
            // Dumb mode may begin again after the wait, which is why it is checked once more
            // inside the read action.
            if (background) {
                dumbService.waitForSmartMode();
            }
            // A fresh Ref per attempt; only an attempt that returns true sets it.
            Ref<T> result = new Ref<>();
            Computable<Boolean> attempt = () -> {
                // A disposed project cancels the read instead of reading it in pieces.
                if (project.isDisposed()) {
                    throw new ProcessCanceledException();
                }
                // The dispatch thread skips this check, so there the action may run while indexing
                // is still going on.
                if (background && dumbService.isDumb()) {
                    return false;
                }
                result.set(action.compute());
                return true;
            };
            // executeSynchronously reruns a nonblocking read that a write action interrupts until
            // it completes; a false result only means that dumb mode came back.
            boolean ran = background
                    ? ReadAction.nonBlocking(attempt::compute).executeSynchronously()
                    : ReadAction.computeBlocking(attempt::compute);
            if (ran) {
                return result.get();
            }
        }
    }

    /**
     * Runs the action as one smart read action.
     *
     * @see #compute(Project, Computable)
     */
    public static void run(@NotNull Project project, @NotNull Runnable action) {
        compute(project, () -> {
            action.run();
            // The null only fills Computable's result type; run discards it.
            return null;
        });
    }
}
