/*
 * Checks the changed-files scope through git in a repository the test makes: a file changed on the
 * branch since the reference, a file edited in the working tree and an untracked file are in the
 * scope and get measured, an unchanged one is not; the scope dialog's choice offers the branches;
 * an unknown reference reports its error.
 */
package stau.metro.git;

import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import stau.metro.SampleProjects;
import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricsProfileRepository;
import stau.metro.scope.ChangedFilesException;
import stau.metro.scope.ChangedFilesScope;
import stau.metro.ui.scope.ChangedFilesChoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The repository is built in a fresh temporary directory before the project is opened; the tests
 * only read it.
 */
class ChangedFilesScopeTest {

  private static Path directory;
  private static Project project;

  @BeforeAll
  static void makeRepository() throws IOException, InterruptedException {
    directory = Files.createTempDirectory("stau-git");
    Files.writeString(directory.resolve("pom.xml"), "");
    // All three classes are committed empty in the first commit, which the base branch then marks.
    for (String name : List.of("Kept", "Changed", "Edited")) write(name, "");
    git("init", "-q");
    git("add", ".");
    git("commit", "-q", "-m", "first");
    git("branch", "base");
    // Changed is modified and committed on main, so it differs between base and HEAD in history.
    write("Changed", "void run() {}");
    git("commit", "-q", "-a", "-m", "second");
    // Edited is changed but not committed, and Untracked is never added; Kept stays as committed
    // and is the only class expected outside the scope.
    write("Edited", "int size;");
    write("Untracked", "");
    Host.boot();
    // The project is opened only after the history and the working tree are in their final state.
    project = ProjectUtil.openOrImport(directory, null, true);
  }

  @AfterAll
  static void closeProject() {
    SampleProjects.close(project);
  }

  @Test
  void scopeHoldsTheFilesChangedSinceTheReference() {
    // The suggestions list main, the default branch that git() configures, and then base.
    assertEquals(List.of("main", "base"), ChangedFilesChoice.create(project).getSuggestions());
    ChangedFilesScope scope = new ChangedFilesScope(project, "base", null).resolve();
    Set<String> names = new TreeSet<>();
    scope.getFiles().forEach(file -> names.add(file.getName()));
    // Names are collected into a sorted set, so the comparison ignores the order in which the
    // scope yields the files.
    assertEquals(Set.of("Changed.java", "Edited.java", "Untracked.java"), names);

    Metric ncloc = MetricsProfileRepository.getInstance().getMetric("class.ncloc");
    // Measuring class.ncloc over the resolved scope yields classes in package p named like their
    // files, because write declares each class under its file name.
    String[] measured = SampleProjects.measure(project, scope, List.of(ncloc)).getResults(MetricLevel.CLASS).getMeasuredObjects();
    assertEquals(Set.of("p.Changed", "p.Edited", "p.Untracked"), new TreeSet<>(List.of(measured)));
  }

  @Test
  void unknownReferenceReportsItsError() {
    ChangedFilesException error = assertThrows(ChangedFilesException.class,
        () -> new ChangedFilesScope(project, "no-such-branch", null).resolve());
    // The expected text comes from the bundle filled with the reference, so the test follows
    // changes to the wording.
    assertEquals(MetroBundle.message("scope.changed-files.unknown-reference", "no-such-branch"), error.getMessage());
  }

  /**
   * Every file gets package p and a class of its own name, with the body on a line of its own;
   * parent directories are created on demand.
   */
  private static void write(String name, String body) throws IOException {
    Path file = directory.resolve("src/main/java/p/" + name + ".java");
    Files.createDirectories(file.getParent());
    Files.writeString(file, "package p;\nclass " + name + " {\n" + body + "\n}\n");
  }

  private static void git(String... arguments) throws IOException, InterruptedException {
    // The -c settings fix the author, disable commit signing and make main the default branch for
    // each command, so the commits do not depend on the user's git configuration.
    List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=Test", "-c", "user.email=test@example.com",
        "-c", "commit.gpgsign=false", "-c", "init.defaultBranch=main"));
    command.addAll(List.of(arguments));
    // Git's output goes to the test's console; the test waits for git to exit, and a nonzero exit
    // fails with the arguments as the message.
    Process process = new ProcessBuilder(command).directory(directory.toFile()).inheritIO().start();
    assertEquals(0, process.waitFor(), String.join(" ", arguments));
  }
}
