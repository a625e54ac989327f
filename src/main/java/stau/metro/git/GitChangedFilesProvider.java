/*
 * Backs the changed-files scope with the IDE's Git repositories. Availability and branch
 * suggestions read the repository manager directly. changedFiles gathers every repository root
 * and, for each one, asks GitChangedFiles to resolve the reference and list changed paths. It then
 * maps those paths to files on disk. A disposed project is treated as having no repositories at
 * all, and the results from all roots are merged into one ordered list without duplicates.
 */
package stau.metro.git;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import git4idea.GitLocalBranch;
import git4idea.GitRemoteBranch;
import git4idea.repo.GitRepository;
import git4idea.repo.GitRepositoryManager;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetroBundle;
import stau.metro.scope.ChangedFilesException;
import stau.metro.scope.ChangedFilesProvider;

/**
 * "Changed Files" backed by the IDE's own Git integration: the IDE already knows
 * every repository, its current branch and all of its refs, so there is nothing
 * to configure.
 */
public final class GitChangedFilesProvider implements ChangedFilesProvider {

  @Override
  public boolean isAvailable(@NotNull Project project) {
    // Available as soon as one repository is registered; a disposed project counts as having none.
    return !repositories(project).isEmpty();
  }

  @Override
  @NotNull
  public List<String> suggestedReferences(@NotNull Project project) {
    List<GitRepository> repositories = repositories(project);
    // Insertion order is kept and duplicates collapse, so a branch such as "main" that exists in
    // two roots is offered once.
    Set<String> names = new LinkedHashSet<>();
    for (GitRepository repository : repositories) {
      for (GitLocalBranch branch : repository.getBranches().getLocalBranches()) {
        names.add(branch.getName());
      }
      for (GitRemoteBranch branch : repository.getBranches().getRemoteBranches()) {
        // Remote branches are offered with their remote prefix, e.g. "origin/main".
        names.add(branch.getNameForLocalOperations());
      }
    }
    // Only the first repository's current branch is passed as the one to avoid. With no
    // repositories, null is passed with an empty set, so the result is an empty list.
    return GitReferences.defaultFirst(names,
            repositories.isEmpty() ? null : repositories.get(0).getCurrentBranchName());
  }

  @Override
  @NotNull
  public List<VirtualFile> changedFiles(@NotNull Project project, @NotNull String reference) {
    List<VirtualFile> roots = new ArrayList<>();
    for (GitRepository repository : repositories(project)) {
      roots.add(repository.getRoot());
    }
    // Roots stay in the manager's order, which decides the order of the returned files.
    return changedFiles(project, roots, reference);
  }

  /**
   * Resolves {@code reference} against {@code roots} and returns the changed files.
   *
   * <p>It is fatal only when *no* root knows the reference. A repository in which
   * it does not resolve still contributes its uncommitted and untracked files.
   */
  @NotNull
  static List<VirtualFile> changedFiles(@NotNull Project project, @NotNull List<VirtualFile> roots,
          @NotNull String reference) {
    Set<VirtualFile> files = new LinkedHashSet<>();
    boolean known = false;
    for (VirtualFile root : roots) {
      // resolve throws for a blank, dash-led or control-character reference, so such a reference
      // aborts before any root is listed. A null base only means this root has no such commit, and
      // changedPaths then lists just uncommitted and untracked files.
      String base = GitChangedFiles.resolve(project, root, reference);
      // Stays true once any single root resolves the reference.
      known |= base != null;
      for (String relative : GitChangedFiles.changedPaths(project, root, base)) {
        VirtualFile file = find(root, relative);
        // Paths that cannot be found on disk and directories are dropped; the set collapses a file
        // that several listings report.
        if (file != null && !file.isDirectory()) {
          files.add(file);
        }
      }
    }
    // An empty root list also leaves known false, so a project without repositories throws here
    // instead of returning an empty list.
    if (!known) {
      throw new ChangedFilesException(MetroBundle.message("scope.changed-files.unknown-reference", reference));
    }
    return new ArrayList<>(files);
  }

  /**
   * The file at {@code relative} below {@code root}, or {@code null} when the path
   * is invalid or no such file can be found.
   */
  @Nullable
  private static VirtualFile find(VirtualFile root, String relative) {
    try {
      // The refreshing lookup lets the file system see files created outside the IDE, such as
      // newly added untracked ones.
      return LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Path.of(root.getPath()).resolve(relative));
    } catch (InvalidPathException e) {
      return null;
    }
  }

  private static List<GitRepository> repositories(Project project) {
    // Checked first so that a closing project yields an empty list and its services are never
    // asked for repositories.
    return project.isDisposed() ? List.of() : GitRepositoryManager.getInstance(project).getRepositories();
  }
}
