/*
 * Stand-in for git4idea's GitRemoteBranch, for running the plug-in without the IDE: a
 * remote-tracking branch as the stand-in's GitRepository reads it from refs/remotes.
 */
package git4idea;

import org.jetbrains.annotations.NotNull;

/**
 * A remote-tracking branch, named with its remote, e.g. {@code origin/main}.
 */
public final class GitRemoteBranch {

  private final String nameForLocalOperations;

  public GitRemoteBranch(@NotNull String nameForLocalOperations) {
    this.nameForLocalOperations = nameForLocalOperations;
  }

  /** The name local git commands accept for the branch, e.g. {@code origin/main}. */
  @NotNull
  public String getNameForLocalOperations() {
    return nameForLocalOperations;
  }

  @Override
  public String toString() {
    return nameForLocalOperations;
  }
}
