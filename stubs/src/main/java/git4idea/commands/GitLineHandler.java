/*
 * Stand-in for git4idea's GitLineHandler, for running the plug-in without the IDE: one git
 * invocation to run in a repository root, built up as a sub-command plus parameters; Git runs it.
 */
package git4idea.commands;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A git command line to run in {@code root}: {@code git <command> <parameters…>}.
 */
public final class GitLineHandler {

  private final VirtualFile root;
  private final GitCommand command;
  private final List<String> parameters = new ArrayList<>();
  private boolean silent;

  public GitLineHandler(@NotNull Project project, @NotNull VirtualFile root, @NotNull GitCommand command) {
    this.root = root;
    this.command = command;
  }

  /** A silent command is not echoed to the log when it runs. */
  public void setSilent(boolean silent) {
    this.silent = silent;
  }

  /** Appends parameters after the sub-command, in order. */
  public void addParameters(@NotNull String... parameters) {
    Collections.addAll(this.parameters, parameters);
  }

  @NotNull
  VirtualFile root() {
    return root;
  }

  boolean isSilent() {
    return silent;
  }

  /** The whole command line, starting with {@code git}. */
  @NotNull
  List<String> commandLine() {
    List<String> line = new ArrayList<>();
    line.add("git");
    line.add(command.name());
    line.addAll(parameters);
    return line;
  }
}
