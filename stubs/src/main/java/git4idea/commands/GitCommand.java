/*
 * Stand-in for git4idea's GitCommand, for running the plug-in without the IDE: names the git
 * sub-command a GitLineHandler runs. Holds the commands the plug-in calls (rev-parse, diff,
 * ls-files) and the two the stand-in's GitRepository reads branches with.
 */
package git4idea.commands;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A git sub-command, such as {@code rev-parse}.
 */
public final class GitCommand {

  public static final GitCommand REV_PARSE = new GitCommand("rev-parse");
  public static final GitCommand DIFF = new GitCommand("diff");
  public static final GitCommand LS_FILES = new GitCommand("ls-files");
  public static final GitCommand FOR_EACH_REF = new GitCommand("for-each-ref");
  public static final GitCommand SYMBOLIC_REF = new GitCommand("symbolic-ref");

  @NonNls
  private final String name;

  private GitCommand(@NonNls @NotNull String name) {
    this.name = name;
  }

  /** The sub-command as typed after {@code git}. */
  @NonNls
  @NotNull
  public String name() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
