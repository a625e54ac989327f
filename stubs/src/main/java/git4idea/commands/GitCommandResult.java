/*
 * Stand-in for git4idea's GitCommandResult, for running the plug-in without the IDE: what one
 * git run gave, its exit code and its standard output and error split into lines.
 */
package git4idea.commands;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The outcome of {@link Git#runCommand}: exit code, output lines and error lines.
 *
 * <p>A git that could not be started has exit code -1 and the reason as its error output.
 */
public final class GitCommandResult {

  private final int exitCode;
  private final List<String> output;
  private final List<String> errorOutput;

  GitCommandResult(int exitCode, @NotNull List<String> output, @NotNull List<String> errorOutput) {
    this.exitCode = exitCode;
    this.output = List.copyOf(output);
    this.errorOutput = List.copyOf(errorOutput);
  }

  /** Whether git ran and exited with 0. */
  public boolean success() {
    return exitCode == 0;
  }

  public int getExitCode() {
    return exitCode;
  }

  /** Standard output, one entry per line without its line end. */
  @NotNull
  public List<String> getOutput() {
    return output;
  }

  @NotNull
  public String getOutputAsJoinedString() {
    return String.join("\n", output);
  }

  /** Standard error, one entry per line without its line end. */
  @NotNull
  public List<String> getErrorOutput() {
    return errorOutput;
  }

  @NotNull
  public String getErrorOutputAsJoinedString() {
    return String.join("\n", errorOutput);
  }
}
