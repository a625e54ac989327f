/*
 * Stand-in for git4idea's Git service, for running the plug-in without the IDE: runs a
 * GitLineHandler as a real `git` process (from PATH) in the handler's root and collects its exit
 * code, standard output and standard error as lines.
 */
package git4idea.commands;

import com.intellij.openapi.diagnostic.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.jetbrains.annotations.NotNull;

/**
 * Runs git command lines.
 */
public final class Git {

  private static final Logger LOG = Logger.getInstance(Git.class);
  private static final Git INSTANCE = new Git();

  private Git() {
  }

  @NotNull
  public static Git getInstance() {
    return INSTANCE;
  }

  /**
   * Runs {@code handler}'s command line in its root and waits for it to end.
   */
  @NotNull
  public GitCommandResult runCommand(@NotNull GitLineHandler handler) {
    List<String> line = handler.commandLine();
    if (!handler.isSilent()) {
      LOG.info("[" + handler.root().getPath() + "] " + String.join(" ", line));
    }
    Process process;
    try {
      process = new ProcessBuilder(line).directory(new File(handler.root().getPath())).start();
    } catch (IOException e) {
      return new GitCommandResult(-1, List.of(), List.of(String.valueOf(e.getMessage())));
    }
    try {
      process.getOutputStream().close();
      // Standard error is drained beside standard output so that neither pipe can fill up and stall git.
      FutureTask<byte[]> errors = new FutureTask<>(() -> readAll(process.getErrorStream()));
      Thread.ofVirtual().start(errors);
      List<String> output = lines(readAll(process.getInputStream()));
      int exitCode = process.waitFor();
      return new GitCommandResult(exitCode, output, lines(errors.get()));
    } catch (IOException | UncheckedIOException | ExecutionException e) {
      process.destroy();
      return new GitCommandResult(-1, List.of(), List.of(String.valueOf(e.getMessage())));
    } catch (InterruptedException e) {
      process.destroy();
      Thread.currentThread().interrupt();
      return new GitCommandResult(-1, List.of(), List.of("interrupted"));
    }
  }

  private static byte[] readAll(InputStream stream) throws IOException {
    try (stream) {
      return stream.readAllBytes();
    }
  }

  /** Splits at line feeds; a trailing carriage return and the empty rest after a final line feed go. */
  private static List<String> lines(byte[] bytes) {
    String text = new String(bytes, StandardCharsets.UTF_8);
    List<String> lines = new ArrayList<>();
    int start = 0;
    while (start < text.length()) {
      int end = text.indexOf('\n', start);
      String line = text.substring(start, end < 0 ? text.length() : end);
      lines.add(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
      start = end < 0 ? text.length() : end + 1;
    }
    return lines;
  }
}
