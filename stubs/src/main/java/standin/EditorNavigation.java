/*
 * Stand-in part of the IDE host, for running the plug-in without the IDE: where navigation to a
 * place in a file ends up. The IDE window sets a handler that opens the file in its editor pane at
 * the offset; until then (and headless) the place is printed to stderr.
 */
package standin;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Opens files at an offset for OpenFileDescriptor. */
public final class EditorNavigation {
  private static volatile Handler handler;

  private EditorNavigation() {
  }

  /** Opens a file at an offset. */
  @FunctionalInterface
  public interface Handler {
    /** Opens {@code file} at {@code offset} (a character offset, -1 for none); returns whether it was opened. */
    boolean open(@Nullable Project project, @NotNull VirtualFile file, int offset, boolean requestFocus);
  }

  /** Sets (or, with null, removes) the handler; called by the IDE window. */
  public static void setHandler(@Nullable Handler newHandler) {
    handler = newHandler;
  }

  /** Opens {@code file} at {@code offset} through the handler; without one, prints where it would go. */
  public static boolean open(@Nullable Project project, @NotNull VirtualFile file, int offset, boolean requestFocus) {
    Handler current = handler;
    if (current != null) {
      return current.open(project, file, offset, requestFocus);
    }
    System.err.println("Navigate to " + file.getPath() + (offset >= 0 ? ":" + offset : ""));
    return false;
  }
}
