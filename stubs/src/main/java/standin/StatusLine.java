/*
 * Stand-in part of the IDE host, for running the plug-in without the IDE: where tool window
 * balloons (ToolWindowManager.notifyByBalloon) end up. The IDE window sets a handler that shows
 * them in its status line; until then (and headless) they are printed to stderr as plain text. The
 * window also sets a progress handler that shows there the indicator of a running queued task
 * (standin.TaskRunner); without the window, nothing shows it.
 */
package standin;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;

import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Shows notifications and the progress of tasks in the window's status line. */
public final class StatusLine {
  private static volatile Handler handler;
  private static volatile BiConsumer<Task, ProgressIndicator> progressHandler;

  private StatusLine() {
  }

  /** Shows a notification. */
  @FunctionalInterface
  public interface Handler {
    void show(@Nullable Project project, @NotNull MessageType type, @NotNull String html);
  }

  /** Sets (or, with null, removes) the handler; called by the IDE window. */
  public static void setHandler(@Nullable Handler newHandler) {
    handler = newHandler;
  }

  /** Sets (or, with null, removes) the handler showing a running task's progress; called by the IDE window. */
  public static void setProgressHandler(@Nullable BiConsumer<Task, ProgressIndicator> newHandler) {
    progressHandler = newHandler;
  }

  /** Shows the progress of {@code task} under its running {@code indicator} through the progress handler, if any. */
  public static void showProgress(@NotNull Task task, @NotNull ProgressIndicator indicator) {
    BiConsumer<Task, ProgressIndicator> current = progressHandler;
    if (current != null) {
      current.accept(task, indicator);
    }
  }

  /** Shows {@code html} through the handler; without one, prints it to stderr. */
  public static void show(@Nullable Project project, @NotNull MessageType type, @NotNull String html) {
    Handler current = handler;
    if (current != null) {
      current.show(project, type, html);
    } else {
      System.err.println(type + ": " + plainText(html));
    }
  }

  /** The text of {@code html} without tags, with line breaks for br and p. */
  public static @NotNull String plainText(@NotNull String html) {
    return html.replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("<[^>]*>", "")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ").replace("&amp;", "&")
        .strip();
  }
}
