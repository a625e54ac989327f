/*
 * Test fixture for the results tool window: opens the sample project "results", which registers
 * the tool window "StauMetro" of plugin.xml as the IDE does, shows runs in results tabs, runs the tabs'
 * actions with the data context of the tab, edits sample sources, and reads the tabs' tables.
 * Swing work runs on the event dispatch thread; waits poll a condition there.
 */
package stau.metro.ui.results;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.ActionMenus;
import standin.ComponentDataContext;
import stau.metro.SampleProjects;
import stau.metro.core.MetricLevel;
import stau.metro.core.PrebuiltMetricProfile;
import stau.metro.profile.MetricsProfile;
import stau.metro.profile.MetricsProfileRepository;
import stau.metro.run.MetricsRun;

/**
 * Results tabs of the sample project, for tests.
 */
public final class ResultsWindow {

  /** Where the sample's method with eight parameters (over the warning limit 7) is. */
  public static final String SUM = "demo.Box.sum(";
  public static final String AREA = "demo.Box.area()";
  private static final long TIMEOUT_MS = 60_000;

  private ResultsWindow() {
  }

  /** Opens a copy of the sample project "results", whose opening registers the results tool window. */
  public static @NotNull Project open() {
    return SampleProjects.open("results");
  }

  /** The prebuilt profile the headless command uses by default. */
  public static @NotNull MetricsProfile quickCheck() {
    return Objects.requireNonNull(
        MetricsProfileRepository.getInstance().getPrebuiltProfile(PrebuiltMetricProfile.QUICK_HEALTH_CHECK));
  }

  /** Calculates the profile on the whole project and shows the run in a new tab, as a finished calculation does. */
  static @NotNull MetricsView show(@NotNull Project project, @NotNull MetricsProfile profile) {
    AnalysisScope scope = new AnalysisScope(project);
    MetricsRun run = SampleProjects.measure(project, scope, profile);
    run.setOrigin(profile, scope);
    MetricsView view = onEdt(() -> {
      MetricsView shown = new MetricsView(project);
      shown.show(run, profile, scope, false);
      return shown;
    });
    idle(view);
    return view;
  }

  /** The results tab selected in the tool window, once there is one and it shows its rows. */
  public static @NotNull MetricsView selected(@NotNull Project project) {
    await(() -> MetricsView.selectedIn(project) != null);
    MetricsView view = Objects.requireNonNull(onEdt(() -> MetricsView.selectedIn(project)));
    idle(view);
    return view;
  }

  /** Waits until the tab calculates nothing and shows its latest rows. */
  public static void idle(@NotNull MetricsView view) {
    await(() -> !view.isCalculating() && !view.getMetricsDisplay().isUpdating());
  }

  /** Updates the action in the tab's data context and performs it; fails when it is disabled. */
  static void perform(@NotNull MetricsView view, @NotNull AnAction action) {
    run(() -> Objects.requireNonNull(ActionMenus.perform(action,
        new ComponentDataContext(view.getMetricsDisplay().getComponent())), "disabled: " + action));
  }

  /** The entry of a menu with the text of the bundle key. */
  static @NotNull AnAction item(@NotNull ActionGroup menu, @NotNull String text) {
    return Arrays.stream(menu.getChildren(null))
        .filter(action -> text.equals(action.getTemplatePresentation().getText()))
        .findFirst().orElseThrow(() -> new AssertionError("no menu entry " + text));
  }

  /** The titles of the tab's level tabs, after the summary. */
  public static @NotNull List<String> tabTitles(@NotNull MetricsView view) {
    return onEdt(() -> {
      var tabs = view.getMetricsDisplay().getTabbedPane();
      return IntStream.range(0, tabs.getTabCount()).mapToObj(tabs::getTitleAt).toList();
    });
  }

  /** The elements of the level's table, top down. */
  public static @NotNull List<String> rows(@NotNull MetricsView view, @NotNull MetricLevel level) {
    return onEdt(() -> {
      MetricTableModel model = model(view, level);
      return IntStream.range(0, model.getRowCount()).mapToObj(model::getMeasuredObjectAtRow).toList();
    });
  }

  /** The cell of the element starting with {@code element} in the column of the metric abbreviation. */
  public static @Nullable Object value(@NotNull MetricsView view, @NotNull MetricLevel level, @NotNull String element,
                                       @NotNull String abbreviation) {
    return onEdt(() -> {
      MetricTableModel model = model(view, level);
      int row = IntStream.range(0, model.getRowCount())
          .filter(r -> model.getMeasuredObjectAtRow(r).startsWith(element)).findFirst().orElseThrow();
      return model.getValueAt(row, column(model, abbreviation));
    });
  }

  /** The total (or the mean) in the level's footer, in the column of the metric abbreviation. */
  public static @Nullable Object footer(@NotNull MetricsView view, @NotNull MetricLevel level,
                                        @NotNull String abbreviation, boolean total) {
    return onEdt(() -> view.getMetricsDisplay().getFooter(level).getModel().getValueAt(
        total ? ResultsFooter.TOTAL_ROW : ResultsFooter.AVERAGE_ROW, column(model(view, level), abbreviation)));
  }

  /** The column of the metric abbreviation. */
  static int column(@NotNull MetricTableModel model, @NotNull String abbreviation) {
    return IntStream.range(0, model.getColumnCount())
        .filter(c -> abbreviation.equals(model.getColumnName(c))).findFirst().orElseThrow();
  }

  static @NotNull MetricTableModel model(@NotNull MetricsView view, @NotNull MetricLevel level) {
    return (MetricTableModel) view.getMetricsDisplay().getTable(level).getModel();
  }

  /** Replaces text in a source of the project on disk and lets the IDE notice the change. */
  static void edit(@NotNull Project project, @NotNull String path, @NotNull String from, @NotNull String to) {
    Path file = Path.of(Objects.requireNonNull(project.getBasePath())).resolve(path);
    try {
      Files.writeString(file, Files.readString(file).replace(from, to));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    run(() -> VfsUtil.markDirtyAndRefresh(false, false, false,
        Objects.requireNonNull(LocalFileSystem.getInstance().findFileByNioFile(file))));
  }

  /** Polls the condition on the event dispatch thread until it holds. */
  public static void await(@NotNull BooleanSupplier condition) {
    long end = System.currentTimeMillis() + TIMEOUT_MS;
    while (!onEdt(condition::getAsBoolean)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static void run(@NotNull Runnable task) {
    onEdt(() -> {
      task.run();
      return null;
    });
  }

  public static <T> T onEdt(@NotNull Supplier<T> task) {
    if (SwingUtilities.isEventDispatchThread()) {
      return task.get();
    }
    AtomicReference<T> result = new AtomicReference<>();
    try {
      SwingUtilities.invokeAndWait(() -> result.set(task.get()));
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof Error error) {
        throw error;
      }
      throw e.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(e.getCause());
    }
    return result.get();
  }
}
