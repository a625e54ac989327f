/*
 * Stand-in for git4idea's GitRepository, for running the plug-in without the IDE: one git work
 * tree. Its branches and current branch are read afresh from `git for-each-ref` and
 * `git symbolic-ref` on every call.
 */
package git4idea.repo;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import git4idea.GitLocalBranch;
import git4idea.GitRemoteBranch;
import git4idea.branch.GitBranchesCollection;
import git4idea.commands.Git;
import git4idea.commands.GitCommand;
import git4idea.commands.GitCommandResult;
import git4idea.commands.GitLineHandler;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A git repository of the project, identified by the top directory of its work tree.
 */
public final class GitRepository {

  private static final Logger LOG = Logger.getInstance(GitRepository.class);
  @NonNls
  private static final String HEADS = "refs/heads/";
  @NonNls
  private static final String REMOTES = "refs/remotes/";

  private final Project project;
  private final VirtualFile root;

  GitRepository(@NotNull Project project, @NotNull VirtualFile root) {
    this.project = project;
    this.root = root;
  }

  /** The top directory of the work tree. */
  @NotNull
  public VirtualFile getRoot() {
    return root;
  }

  /**
   * The local and remote-tracking branches; symbolic refs such as {@code origin/HEAD} are not
   * branches. Empty when git cannot list them.
   */
  @NotNull
  public GitBranchesCollection getBranches() {
    // A ref name holds no control characters, so a tab separates it from its symbolic target.
    GitCommandResult result = run(GitCommand.FOR_EACH_REF, "--format=%(refname)%09%(symref)", HEADS, REMOTES);
    List<GitLocalBranch> local = new ArrayList<>();
    List<GitRemoteBranch> remote = new ArrayList<>();
    if (!result.success()) {
      LOG.warn("git for-each-ref failed in " + root.getPath() + ": " + result.getErrorOutputAsJoinedString());
      return new GitBranchesCollection(local, remote);
    }
    for (String line : result.getOutput()) {
      String[] fields = line.split("\t", -1);
      if (fields.length > 1 && !fields[1].isEmpty()) {
        // A symbolic ref such as origin/HEAD.
        continue;
      }
      String ref = fields[0];
      if (ref.startsWith(HEADS)) {
        local.add(new GitLocalBranch(ref.substring(HEADS.length())));
      } else if (ref.startsWith(REMOTES)) {
        remote.add(new GitRemoteBranch(ref.substring(REMOTES.length())));
      }
    }
    return new GitBranchesCollection(local, remote);
  }

  /** The branch HEAD is on (also on an unborn branch), or {@code null} when HEAD is detached. */
  @Nullable
  public String getCurrentBranchName() {
    GitCommandResult result = run(GitCommand.SYMBOLIC_REF, "--quiet", "--short", "HEAD");
    String name = result.getOutputAsJoinedString().trim();
    return result.success() && !name.isEmpty() ? name : null;
  }

  private GitCommandResult run(GitCommand command, String... parameters) {
    GitLineHandler handler = new GitLineHandler(project, root, command);
    handler.setSilent(true);
    handler.addParameters(parameters);
    return Git.getInstance().runCommand(handler);
  }

  @Override
  public String toString() {
    return root.getPath();
  }
}
