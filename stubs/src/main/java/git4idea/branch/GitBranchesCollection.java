/*
 * Stand-in for git4idea's GitBranchesCollection, for running the plug-in without the IDE: the
 * local and remote-tracking branches of a repository as read at one moment.
 */
package git4idea.branch;

import git4idea.GitLocalBranch;
import git4idea.GitRemoteBranch;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The branches of one repository, in git's ref order.
 */
public final class GitBranchesCollection {

  private final List<GitLocalBranch> localBranches;
  private final List<GitRemoteBranch> remoteBranches;

  public GitBranchesCollection(@NotNull Collection<GitLocalBranch> localBranches,
          @NotNull Collection<GitRemoteBranch> remoteBranches) {
    this.localBranches = List.copyOf(localBranches);
    this.remoteBranches = List.copyOf(remoteBranches);
  }

  @NotNull
  public Collection<GitLocalBranch> getLocalBranches() {
    return localBranches;
  }

  @NotNull
  public Collection<GitRemoteBranch> getRemoteBranches() {
    return remoteBranches;
  }
}
