/*
 * The sample "modules": an aggregator pom.xml with no sources of its own over the modules app and
 * core. Its folders are no packages, the methods of its anonymous class are counted, and files
 * changed on disk are measured anew once refreshed, as the IDE window refreshes them when it comes
 * to the front.
 */
package stau.metro.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import stau.metro.MeasuredShop;
import stau.metro.SampleProjects;
import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.core.MetricProvider;
import stau.metro.ui.results.ResultsWindow;

class AggregatorProjectTest {

  @Test
  void aggregatorFoldersAreNoPackages() {
    Project project = SampleProjects.open("modules");
    try {
      // The quick-check metrics are enough here because only the set of package rows is checked.
      MetricsRun run = SampleProjects.measure(project, new AnalysisScope(project), ResultsWindow.quickCheck());
      // getMeasuredObjects() yields an array that Set.of takes as elements, so the package rows
      // must be exactly the two module packages; Set.of also throws on a repeated row, so a
      // duplicate would fail too.
      assertEquals(Set.of("shop.app", "shop.core"), Set.of(run.getResults(MetricLevel.PACKAGE).getMeasuredObjects()));
    } finally {
      SampleProjects.close(project);
    }
  }

  @Test
  void methodsOfAnonymousClassesAreCounted() {
    Project project = SampleProjects.open("modules");
    try {
      MetricsRun run = SampleProjects.measure(project, new AnalysisScope(project),
          List.of(MeasuredShop.metric("package.methods"), MeasuredShop.metric("method.cc")));
      // reverse, byLength and the anonymous Comparator's compare
      assertEquals(3, Stream.of(run.getResults(MetricLevel.METHOD).getMeasuredObjects()).filter(row -> row.startsWith("shop.app.")).count());
      // The package total of 3 includes the anonymous Comparator's compare, the same three methods
      // counted as rows above.
      assertEquals(3.0, run.getResults(MetricLevel.PACKAGE).getValueForMetric(MeasuredShop.metric("package.methods"), "shop.app"));
    } finally {
      SampleProjects.close(project);
    }
  }

  @Test
  void changedFilesAreMeasuredAnewAfterARefresh() throws IOException {
    Project project = SampleProjects.open("modules");
    try {
      // Every metric of every registered provider is run, so a failing or partial metric anywhere
      // would show in the sets checked at the end.
      List<Metric> metrics = MetricProvider.EXTENSION_POINT_NAME.getExtensionList().stream()
          .flatMap(provider -> provider.getMetrics().stream()).toList();
      Path root = Path.of(Objects.requireNonNull(project.getBasePath()));
      Path payment = root.resolve("core/src/main/java/shop/core/Payment.java");
      Path refund = root.resolve("app/src/main/java/shop/app/Refund.java");
      // A first run before any edit means the later runs must pick up changed files rather than
      // measure them cold.
      MetricsRun run = SampleProjects.measure(project, new AnalysisScope(project), metrics);
      // Round 1 adds isRefund1() to Payment. Round 2 adds isRefund2() and makes Refund call
      // isRefund1() inside an if. Each insertion ends with the marker line itself, so round 2
      // finds the marker again.
      for (int round = 1; round <= 2; round++) {
        rewrite(payment, "  public int cents() {", "  public boolean isRefund" + round + "() {\n    return cents < 0;\n  }\n\n  public int cents() {");
        if (round == 2) {
          rewrite(refund, "return new Payment", "if (payment.isRefund1()) {\n      return payment;\n    }\n    return new Payment");
        }
        // The project is measured again after each round, and only the last run is checked.
        run = SampleProjects.measure(project, new AnalysisScope(project), metrics);
      }

      assertEquals(Set.of(), run.getFailedMetrics());
      assertEquals(Set.of(), run.getPartialMetrics());
      // reverse went from no branch to one if, so its complexity is 1 + 1 = 2.
      assertEquals(2.0, run.getResults(MetricLevel.METHOD).getValueForMetric(MeasuredShop.metric("method.cc"), "shop.app.Refund.reverse(shop.core.Payment)"));
      // Payment has one class depending on it after both rounds.
      assertEquals(1.0, run.getResults(MetricLevel.CLASS).getValueForMetric(MeasuredShop.metric("class.dependents"), "shop.core.Payment"));
      // Both added methods are rows, which shows that round 2 was measured with the round 1 edit
      // kept. Stripping the "shop.core.Payment." prefix assumes that every shop.core method row
      // belongs to Payment.
      assertEquals(Set.of("Payment(int)", "cents()", "isRefund1()", "isRefund2()"), Stream.of(run.getResults(MetricLevel.METHOD).getMeasuredObjects())
          .filter(row -> row.startsWith("shop.core.")).map(row -> row.substring("shop.core.Payment.".length())).collect(Collectors.toSet()));
    } finally {
      SampleProjects.close(project);
    }
  }

  /** Puts the text before the marker in the file on disk and refreshes the file, as the IDE window does. */
  private static void rewrite(Path file, String marker, String before) throws IOException {
    // String.replace changes every occurrence of the marker, not only the first.
    Files.writeString(file, Files.readString(file).replace(marker, before));
    // requireNonNull fails at once if the virtual file system cannot find the file.
    VirtualFile virtualFile = Objects.requireNonNull(LocalFileSystem.getInstance().findFileByNioFile(file));
    // The refresh is synchronous (async false), covers this one file and is not recursive, so the
    // next measurement sees the new text.
    VfsUtil.markDirtyAndRefresh(false, false, false, virtualFile);
  }
}
