/*
 * Stand-in part of the IDE host, for running the plug-in without the IDE: answers the modal
 * dialogs and file choosers in place of a user. Tests give the answers; the window gives none and
 * asks the user. While an answer is set, DialogWrapper.show hands each dialog to it and then
 * presses OK or Cancel as it says, and message dialogs are printed to stderr instead of waiting
 * for a click. Queued files are what the next file choosers (open and save) return, without asking.
 */
package standin;

import com.intellij.openapi.ui.DialogWrapper;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Answers dialogs and file choosers instead of the user. */
public final class UserAnswers {
  private static final Queue<Path> FILES = new ConcurrentLinkedQueue<>();
  private static volatile Answer answer;

  private UserAnswers() {
  }

  /** Fills in a dialog as a user would. */
  @FunctionalInterface
  public interface Answer {
    /** Works the dialog's fields; returns true to press OK, false to cancel. */
    boolean answer(@NotNull DialogWrapper dialog);
  }

  /** Sets (or, with null, removes) the answer given to the dialogs shown from now on. */
  public static void setAnswer(@Nullable Answer newAnswer) {
    answer = newAnswer;
  }

  /** The answer for dialogs, or null when the user is asked. */
  public static @Nullable Answer getAnswer() {
    return answer;
  }

  /** Queues the file the next file chooser returns. */
  public static void chooseFile(@NotNull Path file) {
    FILES.add(file);
  }

  /** The next queued file, taken from the queue, or null when the user is asked. */
  public static @Nullable Path nextFile() {
    return FILES.poll();
  }
}
