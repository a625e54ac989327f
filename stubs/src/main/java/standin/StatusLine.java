/*
 * Stand-in part of the IDE host, for running the plug-in without the IDE: where tool window
 * balloons (ToolWindowManager.notifyByBalloon) end up. The IDE window sets a handler that shows
 * them in its status line; until then (and headless) they are printed to stderr as plain text.
 */
package standin;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Shows notifications in the window's status line. */
public final class StatusLine {
  private static volatile Handler handler;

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
