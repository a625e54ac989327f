/*
 * Stand-in hook for running the plug-in without the IDE: whoever shows hints (the launcher's editor
 * pane) registers here and is told whenever DaemonCodeAnalyzer.restart is called for a project.
 */
package standin;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Listeners of {@code DaemonCodeAnalyzer.restart}.
 */
public final class DaemonRestarts {

  private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

  private DaemonRestarts() {
  }

  /**
   * Registers {@code listener} until {@code parent} is disposed.
   */
  public static void addListener(@NotNull Listener listener, @NotNull Disposable parent) {
    LISTENERS.add(listener);
    Disposer.register(parent, () -> LISTENERS.remove(listener));
  }

  /**
   * Tells every listener that the daemon of {@code project} was restarted; called by
   * {@code DaemonCodeAnalyzer.restart} on the caller's thread.
   */
  public static void restarted(@NotNull Project project, @NotNull String reason) {
    for (Listener listener : LISTENERS) {
      listener.restarted(project, reason);
    }
  }

  /**
   * Told of each restart; runs on the restarting thread, so a listener that touches Swing hands
   * its work to the event thread itself.
   */
  @FunctionalInterface
  public interface Listener {
    void restarted(@NotNull Project project, @NotNull String reason);
  }
}
