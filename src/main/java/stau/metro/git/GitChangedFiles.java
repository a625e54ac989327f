package stau.metro.git;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import git4idea.commands.Git;
import git4idea.commands.GitCommand;
import git4idea.commands.GitCommandResult;
import git4idea.commands.GitLineHandler;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetroBundle;
import stau.metro.scope.ChangedFilesException;

/**
 * Turns one git reference into the paths that are changed *relative to it*.
 *
 * <p>These are the paths as they exist in the working tree right now, so files
 * edited since the last commit and untracked files count as changed as well.
 */
final class GitChangedFiles {

  private GitChangedFiles() {
  }

  /**
   * Full hash of {@code reference}, or {@code null} when it names no commit.
   *
   * <p>Only committish references are valid: anything that does not resolve to a
   * commit yields {@code null} rather than an error.
   */
  @Nullable
  static String resolve(@NotNull Project project, @NotNull VirtualFile root, @NotNull String reference) {
    // A leading dash would make git parse the reference as an option.
    if (reference.isBlank() || reference.startsWith("-") || reference.chars().anyMatch(Character::isISOControl)) {
      throw new ChangedFilesException(MetroBundle.message("scope.changed-files.invalid-reference", reference));
    }
    GitCommandResult result = run(project, root, GitCommand.REV_PARSE, "--verify", "--quiet",
            reference + "^{commit}");
    if (!result.success()) {
      // Exit code 1 with no diagnostics is the normal "not a revision" answer;
      // anything else means git itself could not run.
      if (result.getExitCode() == 1 && result.getErrorOutput().isEmpty()) {
        return null;
      }
      throw failed(root, result);
    }
    String hash = result.getOutputAsJoinedString().trim();
    return hash.isEmpty() ? null : hash;
  }

  /**
   * Paths, relative to {@code root}, that differ from {@code base} in the working
   * tree, including files that are not tracked yet. An empty set means there is
   * nothing to measure, which is a legitimate answer rather than an error.
   *
   * <p>A brand-new repository has no HEAD yet, so the tracked half of the answer
   * is skipped there rather than failing; untracked files are still reported.
   */
  @NotNull
  static Set<String> changedPaths(@NotNull Project project, @NotNull VirtualFile root, @Nullable String base) {
    Set<String> paths = new LinkedHashSet<>();
    if (hasHead(project, root)) {
      if (base != null) {
        // Against the common ancestor, so that merging the base branch into the
        // current one does not pull its files into the scope.
        addPaths(paths, run(project, root, GitCommand.DIFF, "--name-only", "-z", "--diff-filter=d",
                base + "...HEAD", "--"), root);
      }
      // What the user has edited on top of the last commit. Deleted files have
      // nothing left to measure.
      addPaths(paths, run(project, root, GitCommand.DIFF, "--name-only", "-z", "--diff-filter=d",
              "HEAD", "--"), root);
    }
    addPaths(paths, run(project, root, GitCommand.LS_FILES, "--others", "--exclude-standard", "-z"), root);
    return paths;
  }

  private static boolean hasHead(Project project, VirtualFile root) {
    return run(project, root, GitCommand.REV_PARSE, "--verify", "--quiet", "HEAD^{commit}").success();
  }

  /**
   * Splits git's NUL-separated listing into {@code paths}, skipping empty entries.
   */
  private static void addPaths(Set<String> paths, GitCommandResult result, VirtualFile root) {
    if (!result.success()) {
      throw failed(root, result);
    }
    for (String path : String.join("\n", result.getOutput()).split("\u0000")) {
      if (!path.isEmpty()) {
        paths.add(path);
      }
    }
  }

  private static GitCommandResult run(Project project, VirtualFile root, GitCommand command, String... parameters) {
    GitLineHandler handler = new GitLineHandler(project, root, command);
    // The error text is reproduced in our own message; letting git also print it
    // would leave the same output in the VCS console.
    handler.setSilent(true);
    handler.addParameters(parameters);
    return Git.getInstance().runCommand(handler);
  }

  private static ChangedFilesException failed(VirtualFile root, GitCommandResult result) {
    String details = result.getErrorOutputAsJoinedString();
    return new ChangedFilesException(MetroBundle.message("scope.changed-files.git-failed", root.getPath(),
            details.isBlank() ? String.valueOf(result.getExitCode()) : details));
  }
}
