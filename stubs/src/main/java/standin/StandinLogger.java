/*
 * The stand-in host's logger, for running the plug-in without the IDE: errors and warnings are
 * appended to <system dir>/log/idea.log, errors are also printed on stderr, and nothing throws
 * (kotlin-compiler's default logger turns every error into an AssertionError).
 */
package standin;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.DefaultLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

/**
 * A logger writing to the stand-in's log file.
 */
public final class StandinLogger extends DefaultLogger {
  private static final Object FILE_LOCK = new Object();
  private final String category;

  public StandinLogger(@NonNls String category) {
    super(category);
    this.category = category;
  }

  @Override
  public boolean isDebugEnabled() {
    return false;
  }

  @Override
  public void debug(String message, @Nullable Throwable t) {
  }

  @Override
  public void info(String message, @Nullable Throwable t) {
    write("INFO", message, t);
  }

  @Override
  public void warn(String message, @Nullable Throwable t) {
    write("WARN", message, t);
  }

  @Override
  public void error(String message, @Nullable Throwable t, String... details) {
    write("ERROR", message, t);
    System.err.println("ERROR: " + message);
    if (t != null) {
      t.printStackTrace(System.err);
    }
  }

  private void write(String level, String message, @Nullable Throwable t) {
    StringWriter text = new StringWriter();
    text.append(LocalDateTime.now().toString()).append(' ').append(level).append(" [")
        .append(category).append("] ").append(String.valueOf(message)).append('\n');
    if (t != null) {
      t.printStackTrace(new PrintWriter(text));
    }
    Path log = Path.of(PathManager.getSystemPath(), "log", "idea.log");
    synchronized (FILE_LOCK) {
      try {
        Files.createDirectories(log.getParent());
        Files.writeString(log, text.toString(), StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      }
      catch (IOException e) {
        System.err.print(text);
      }
    }
  }
}
