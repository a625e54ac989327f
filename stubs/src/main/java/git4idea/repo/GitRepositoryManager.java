/*
 * Stand-in for git4idea's GitRepositoryManager, for running the plug-in without the IDE: finds the
 * git repository whose work tree holds the project's base directory by running
 * `git rev-parse --show-toplevel` there, on every call.
 */
package git4idea.repo;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VirtualFile;

import git4idea.commands.Git;
import git4idea.commands.GitCommand;
import git4idea.commands.GitCommandResult;
import git4idea.commands.GitLineHandler;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The git repositories of a project.
 */
public final class GitRepositoryManager {

  private final Project project;

  private GitRepositoryManager(@NotNull Project project) {
    this.project = project;
  }

  @NotNull
  public static GitRepositoryManager getInstance(@NotNull Project project) {
    return new GitRepositoryManager(project);
  }

  /**
   * The repository whose work tree holds the project's base directory, or none when the base
   * directory is unknown or not inside a git work tree (or git cannot run).
   */
  @NotNull
  public List<GitRepository> getRepositories() {
    VirtualFile baseDir = baseDir();
    if (baseDir == null) {
      return List.of();
    }
    GitLineHandler handler = new GitLineHandler(project, baseDir, GitCommand.REV_PARSE);
    handler.setSilent(true);
    handler.addParameters("--show-toplevel");
    GitCommandResult result = Git.getInstance().runCommand(handler);
    String top = result.getOutputAsJoinedString().trim();
    if (!result.success() || top.isEmpty()) {
      return List.of();
    }
    VirtualFile root = StandardFileSystems.local().findFileByPath(top);
    return root == null ? List.of() : List.of(new GitRepository(project, root));
  }

  @Nullable
  private VirtualFile baseDir() {
    String basePath = project.getBasePath();
    return basePath == null ? project.getBaseDir() : StandardFileSystems.local().findFileByPath(basePath);
  }
}
