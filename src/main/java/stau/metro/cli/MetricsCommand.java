/*
 * Entry point of the headless metrics command. main turns off state saving and hands the arguments
 * after the command name to HeadlessRun with the standard streams. A finally block then flushes
 * both streams and exits with the run's code.
 */
package stau.metro.cli;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ApplicationStarter;
import com.intellij.openapi.application.ex.ApplicationEx;
import com.intellij.openapi.diagnostic.Logger;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The headless metrics command: runs {@link HeadlessRun} on the arguments that follow the command
 * name, outside the EDT, and exits the application with the run's exit code.
 */
public final class MetricsCommand implements ApplicationStarter {

    private static final Logger LOG = Logger.getInstance(MetricsCommand.class);

    @Override
    public int getRequiredModality() {
        return ApplicationStarter.NOT_IN_EDT;
    }

    @Override
    public boolean isHeadless() {
        return true;
    }

    /**
     * Runs the command and always exits the application afterwards, with {@link ExitCode#ERROR}
     * if the run failed with an exception.
     */
    @Override
    public void main(@NotNull List<String> args) {
        // Starts as ERROR, so a throw before run returns still exits with a failure code.
        ExitCode code = ExitCode.ERROR;
        try {
            // The run must not save any state.
            if (ApplicationManager.getApplication() instanceof ApplicationEx application) {
                application.setSaveAllowed(false);
            }
            // The first argument is the command name. Math.min keeps subList valid on an empty
            // list: size 0 gives subList(0, 0).
            code = new HeadlessRun(System.out, System.err).run(args.subList(Math.min(1, args.size()), args.size()));
        }
        catch (Throwable t) {
            // The failure is logged; the application still exits below with the error code.
            LOG.error("The headless metrics command failed", t);
        }
        finally {
            // Flushing before exit keeps output written by the run from being lost.
            System.out.flush();
            System.err.flush();
            ApplicationManager.getApplication().exit(true, true, false, code.code());
        }
    }
}
