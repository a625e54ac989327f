/*
 * Stand-in for git4idea's GitLocalBranch, for running the plug-in without the IDE: a local branch
 * of a repository as the stand-in's GitRepository reads it from refs/heads.
 */
package git4idea;

import org.jetbrains.annotations.NotNull;

/**
 * A local branch, named without {@code refs/heads/}.
 */
public final class GitLocalBranch {

  private final String name;

  public GitLocalBranch(@NotNull String name) {
    this.name = name;
  }

  /** The branch name, e.g. {@code feature/x}. */
  @NotNull
  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
