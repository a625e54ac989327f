/*
 * The stand-in IDE's main class, for running the plug-in without the IDE (started by stubs/bin/ide).
 *
 *   ide <starter-id> [args...]   boots the application headless and runs the application starter
 *                                registered under that id (appStarter in plugin.xml) with all the
 *                                arguments; the process ends with the code the starter passes to
 *                                Application.exit, or 0 when it returns without exiting.
 *   ide <project-dir>            boots the application, opens the directory as a project and shows
 *                                it in the stand-in's IDE window (standin.IdeWindow).
 */
package standin;

import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ApplicationStarter;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Starts the stand-in IDE.
 */
public final class Launcher {
  /** Exit code of a wrong command line or of a mode not available. */
  public static final int USAGE = 2;

  private Launcher() {
  }

  public static void main(String[] args) {
    Logger.setFactory(StandinLogger::new);
    if (args.length == 0) {
      System.err.println("usage: ide <command> [arguments...] | ide <project-dir>");
      System.exit(USAGE);
    }
    String starter = Host.findStarter(args[0]);
    if (starter != null) {
      runStarter(starter, List.of(args));
    }
    else {
      openProject(Path.of(args[0]));
    }
  }

  /**
   * Runs an application starter headless, on this thread when it must run off the event dispatch
   * thread, else on that thread; then ends the process.
   */
  private static void runStarter(@NotNull String implementation, @NotNull List<String> args) {
    System.setProperty("java.awt.headless", "true");
    Host.boot();
    ApplicationStarter command = (ApplicationStarter) Registrar.create(Registrar.load(implementation),
        ApplicationManager.getApplication());
    if (command.getRequiredModality() == ApplicationStarter.NOT_IN_EDT) {
      command.main(args);
    }
    else {
      ApplicationManager.getApplication().invokeAndWait(() -> command.main(args), ModalityState.nonModal());
    }
    Host.exit(0);
  }

  /**
   * Opens the directory as a project and shows it.
   */
  private static void openProject(@NotNull Path directory) {
    if (!Files.isDirectory(directory)) {
      System.err.println("ide: " + directory + " is neither a command nor a project directory");
      System.exit(USAGE);
    }
    Host.boot();
    Project project = ProjectUtil.openOrImport(directory, null, true);
    if (project == null) {
      System.err.println("ide: cannot open " + directory);
      Host.exit(1);
    }
    showWindow(project);
  }

  /**
   * Shows the IDE window for the open project; the process ends when the window closes.
   */
  static void showWindow(@NotNull Project project) {
    IdeWindow.show(project);
  }
}
