/*
 * Manages one results tab: a MetricsDisplay with a vertical toolbar, plus the current run, scope
 * and profile that the toolbar actions read back through the getters. show stores these values and
 * renders them, then showTab either reuses this view's content or creates a new one. The view is
 * stored on the content under VIEW, which is how selectedIn finds it. Each tab owns a lifetime
 * Disposable whose profile and baseline subscriptions re-render the display, and released records
 * whether that lifetime has ended so that a reused tab subscribes again. Run updates, diffs and
 * threshold changes all go through the display and then refreshTitle.
 */
package stau.metro.ui.results;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;

import java.awt.BorderLayout;
import java.util.function.Predicate;

import javax.swing.JPanel;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.baseline.BaselineListener;
import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricsProfile;
import stau.metro.profile.MetricsProfileRepository;
import stau.metro.run.MetricsRun;
import stau.metro.scope.ChangedFilesScope;
import stau.metro.settings.StauMetroConfig;

/**
 * One "Stau Metro" tool window tab holding the results of a single metrics run.
 */
public final class MetricsView {

  @NonNls
  public static final String TOOL_WINDOW_ID = "StauMetro";
  /**
   * Each Content stores its view under this key; selectedIn reads it back from the selected tab.
   */
  private static final Key<MetricsView> VIEW = Key.create("stau.metro.results.view");
  @NonNls
  private static final String REPEAT_LAST_CALCULATION_ID = "StauMetro.RepeatLastCalculation";

  private final Project project;
  private final MetricsDisplay display;
  private final JPanel panel = new JPanel(new BorderLayout());
  /**
   * Null until the first showTab; until then refreshTitle has nothing to update.
   */
  private @Nullable Content content = null;
  /** Owns the subscriptions feeding this tab. */
  private @Nullable Disposable lifetime = null;
  /** Whether the tab — and hence {@link #lifetime} — is currently disposed. */
  private boolean released = true;
  /**
   * Stays null until show or an update supplies a run. refreshThresholds and profileChanged return
   * early while it is null, and title() dereferences it.
   */
  private MetricsRun currentRun = null;
  private AnalysisScope scope = null;
  private MetricsProfile profile = null;
  private boolean calculating = false;

  /**
   * The actions are kept in fields so the package accessors below return the same instances that
   * sit in the toolbar.
   */
  private UpdateMetricsViewAction updateAction;
  private UpdateWithDiffAction updateWithDiffAction;
  private DiffSnapshotAction diffSnapshotAction;
  private CompareWithPreviousAction compareWithPreviousAction;
  private ExportAction exportAction;

  public MetricsView(@NotNull Project project) {
    this.project = project;
    this.display = new MetricsDisplay(project);
    panel.add(createToolbar().getComponent(), BorderLayout.WEST);
    panel.add(display.getComponent(), BorderLayout.CENTER);
  }

  private ActionToolbar createToolbar() {
    DefaultActionGroup toolbarGroup = new DefaultActionGroup();
    updateAction = new UpdateMetricsViewAction(this, project);
    updateWithDiffAction = new UpdateWithDiffAction(this, project);
    diffSnapshotAction = new DiffSnapshotAction(this, project);
    compareWithPreviousAction = new CompareWithPreviousAction(this, project);
    exportAction = new ExportAction(this, project);
    toolbarGroup.add(updateAction);
    toolbarGroup.add(updateWithDiffAction);
    // The repeat action is looked up by its registered id and added only when it exists, so a
    // missing registration just leaves it off the toolbar.
    AnAction repeatLast = ActionManager.getInstance().getAction(REPEAT_LAST_CALCULATION_ID);
    if (repeatLast != null) {
      toolbarGroup.add(repeatLast);
    }
    toolbarGroup.addSeparator();
    toolbarGroup.add(new CreateSnapshotAction(this, project));
    toolbarGroup.add(diffSnapshotAction);
    toolbarGroup.add(compareWithPreviousAction);
    toolbarGroup.add(new RemoveDiffAction(this));
    toolbarGroup.add(new CreateBaselineAction(this, project));
    toolbarGroup.addSeparator();
    toolbarGroup.add(exportAction);
    toolbarGroup.add(new EditThresholdsAction(this));
    toolbarGroup.add(new ToggleAutoscrollAction());
    toolbarGroup.add(new ToggleOnlyWarningsAction(this));
    toolbarGroup.add(new ToggleShowAcceptedAction(this));
    toolbarGroup.add(new ColumnsAction(this));
    // Passing false makes the toolbar vertical to match its WEST placement. The target component
    // lets the actions take their data context from the display.
    ActionToolbar toolbar = ActionManager.getInstance().createActionToolbar(TOOL_WINDOW_ID, toolbarGroup, false);
    toolbar.setTargetComponent(display.getComponent());
    return toolbar;
  }

  /** Shows a new calculation result by (re)using or creating a tab. */
  public void show(@NotNull MetricsRun results, @NotNull MetricsProfile profile, @NotNull AnalysisScope scope,
                   boolean showOnlyWarnings) {
    // These fields must be set before showTab, because showTab calls title(), which reads profile,
    // scope and currentRun.
    this.profile = profile;
    this.scope = scope;
    this.currentRun = results;
    display.setShowOnlyWarnings(showOnlyWarnings);
    display.setMetricsResults(StauMetroConfig.getInstance().getDisplaySpecification(profile), results, profile);
    display.selectInitialTab();
    showTab();
  }

  @Nullable
  static MetricsView selectedIn(@NotNull Project project) {
    ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID);
    // getContentManagerIfCreated avoids forcing the window to build its content. The result is
    // null when there is no window, no built content, no selected tab, or a selected tab without a
    // view, such as the empty state.
    ContentManager contentManager = toolWindow == null ? null : toolWindow.getContentManagerIfCreated();
    Content selectedContent = contentManager == null ? null : contentManager.getSelectedContent();
    return selectedContent == null ? null : selectedContent.getUserData(VIEW);
  }

  AnAction updateAction() {
    return updateAction;
  }

  AnAction updateWithDiffAction() {
    return updateWithDiffAction;
  }

  AnAction diffSnapshotAction() {
    return diffSnapshotAction;
  }

  AnAction compareWithPreviousAction() {
    return compareWithPreviousAction;
  }

  AnAction exportAction() {
    return exportAction;
  }

  public boolean isShowOnlyWarnings() {
    return display.isShowOnlyWarnings();
  }

  public void setShowOnlyWarnings(boolean showOnlyWarnings) {
    // The flag is persisted in the config as well as applied to this display. Re-rendering happens
    // only when there is a run to show.
    StauMetroConfig.getInstance().setShowOnlyWarnings(showOnlyWarnings);
    display.setShowOnlyWarnings(showOnlyWarnings);
    if (currentRun != null) {
      display.updateMetricsResults(currentRun);
    }
  }

  public boolean isShowAccepted() {
    return display.isShowAccepted();
  }

  public void setShowAccepted(boolean showAccepted) {
    display.setShowAccepted(showAccepted);
    // Toggling accepted entries re-renders through the same path as a baseline change.
    baselineChanged();
  }

  /** Re-decorates the results after the project baseline changed. */
  void baselineChanged() {
    display.baselineChanged();
  }

  /** Updates an open view in place. */
  public void update(@NotNull MetricsRun results) {
    currentRun = results;
    display.updateMetricsResults(results);
    refreshTitle();
  }

  /**
   * Re-decorates and re-renders the current run with the current profile's thresholds.
   * A no-op while there is no run.
   */
  public void refreshThresholds() {
    if (currentRun == null) {
      return;
    }
    display.setProfile(profile);
    display.updateMetricsResults(currentRun);
  }

  /** Updates the open view with diff columns; remembers {@code results} as the current
      run so exports and diffs use the fresh data. */
  public void updateWithDiff(@NotNull MetricsRun results) {
    // Diff columns are computed by the display; the new run then becomes current so that exports
    // and diffs use it.
    display.updateMetricsResultsWithDiff(results);
    currentRun = results;
    refreshTitle();
  }

  /** Shows a diff overlay against a snapshot. */
  public void reloadAsDiff(@NotNull MetricsRun snapshot) {
    // The snapshot is not made the current run. The title still changes, because title() picks the
    // snapshot up through getSnapshotRun.
    display.overlayWithDiff(snapshot);
    refreshTitle();
  }

  public void removeDiffOverlay() {
    display.removeDiffOverlay();
    refreshTitle();
  }

  public boolean hasDiffOverlay() {
    return display.hasDiffOverlay();
  }

  public MetricsRun getCurrentRun() {
    return currentRun;
  }

  public AnalysisScope getCurrentScope() {
    return scope;
  }

  public MetricsProfile getCurrentProfile() {
    return profile;
  }

  /** The snapshot a diff currently measures against, or null. */
  @Nullable MetricsRun getSnapshotRun() {
    return display.getSnapshotRun();
  }

  boolean isCalculating() {
    return calculating;
  }

  void setCalculating(boolean calculating) {
    this.calculating = calculating;
  }

  /** The level currently selected in this tab, or null. */
  @Nullable
  public MetricLevel getSelectedLevel() {
    return display.getSelectedLevel();
  }

  /** Whether this tab currently shows the metric summary. */
  public boolean isSummarySelected() {
    return display.isSummarySelected();
  }

  /** Whether this tab is currently subscribed to profile changes. */
  boolean isSubscribedToProfileChanges() {
    // A live lifetime is what holds both topic subscriptions, so "not released" means subscribed.
    return !released;
  }

  MetricsDisplay getMetricsDisplay() {
    return display;
  }

  private void showTab() {
    ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID);
    ContentManager contentManager = toolWindow == null ? null : toolWindow.getContentManager();

    // Reuse happens when there is no content manager or when this view's content is still in it;
    // then the only work is to subscribe again if the lifetime ended. Otherwise the tab was closed
    // or never made, and a new content is built.
    if (contentManager == null || (content != null && contentManager.getIndexOfContent(content) >= 0)) {
      // Subscriptions released? Re-register for profile and baseline changes.
      if (released) {
        // With no content to own it, the new lifetime is registered under the project so that it
        // ends when the project closes.
        Disposer.register(project, newLifetime());
      }
    } else {
      if (!released) {
        // The previous lifetime is ended first so its subscriptions do not keep running next to
        // the new tab's ones.
        Disposer.dispose(lifetime);
      }
      content = ContentFactory.getInstance().createContent(panel, title(), false);
      content.setCloseable(true);
      content.putUserData(VIEW, this);
      // Closing the tab disposes this lifetime, which ends both subscriptions and sets released to
      // true.
      content.setDisposer(newLifetime());
      contentManager.addContent(content);
    }

    refreshTitle();
    // toolWindow is non-null whenever contentManager is, so activating it here is reached only
    // with a real window.
    if (contentManager != null) {
      contentManager.setSelectedContent(content, true);
      toolWindow.activate(null);
    }
  }

  /** Creates a fresh subscription scope for the current tab content and subscribes to
      profile and baseline changes with it. */
  private Disposable newLifetime() {
    Disposable newLifetime = Disposer.newDisposable("Stau Metro results view");
    lifetime = newLifetime;
    released = false;
    // This child disposable runs when the lifetime is disposed and flips released back, which
    // showTab and inEdt both check.
    Disposer.register(newLifetime, () -> released = true);
    subscribeToProfileChanges(newLifetime);
    subscribeToBaselineChanges(newLifetime);
    return newLifetime;
  }

  /** Re-decorates on project baseline changes. Disposed together with the tab, like the
      profile subscription, so closed tabs stop listening. */
  private void subscribeToBaselineChanges(Disposable lifetime) {
    // The baseline handler runs on the EDT and skips the work once the project is disposed.
    project.getMessageBus().connect(lifetime).subscribe(BaselineListener.TOPIC, () -> inEdt(() -> {
      if (!project.isDisposed()) {
        baselineChanged();
      }
    }));
  }

  /** Subscribes to the application-wide "profile changed" topic (see {@code
      MetricsProfileRepository.PROFILE_CHANGED}) for the given lifetime. */
  private void subscribeToProfileChanges(Disposable lifetime) {
    // The topic lives on the application bus, so changes from any project arrive here;
    // profileChanged ignores names other than the shown profile's.
    ApplicationManager.getApplication().getMessageBus().connect(lifetime)
        .subscribe(MetricsProfileRepository.PROFILE_CHANGED, name -> inEdt(() -> profileChanged(name)));
  }

  /** Runs {@code notice} on the EDT — directly when already there, otherwise via the
      application dispatch-thread queue; dropped when the project or this tab's content
      got disposed meanwhile. */
  private void inEdt(@NotNull Runnable notice) {
    // On the EDT the notice runs at once without checking released. A queued notice checks
    // released when it runs and expires with the project.
    if (ApplicationManager.getApplication().isDispatchThread()) {
      notice.run();
    } else {
      ApplicationManager.getApplication().invokeLater(() -> {
        if (!released) {
          notice.run();
        }
      }, project.getDisposed());
    }
  }

  /**
   * Reacts to a change of the shown profile: stored profiles swap in their current
   * version from the repository, the results fold to the metrics the profile still
   * has, and the display re-renders with the profile's thresholds.
   */
  private void profileChanged(@NotNull String name) {
    // Events before the first run, or for another profile, are ignored; for example, an event for
    // "Custom" while "Default" is shown returns here.
    if (project.isDisposed() || currentRun == null || profile == null || !profile.getName().equals(name)) {
      return;
    }
    // Prebuilt profiles are kept as they are. Stored ones are replaced by the repository's current
    // version, and a null result keeps the old profile.
    if (!profile.isPrebuilt()) {
      MetricsProfile refreshed = MetricsProfileRepository.getInstance().currentVersionOf(profile);
      if (refreshed != null) {
        profile = refreshed;
      }
    }
    // The lambda needs an effectively final copy because the profile field can be reassigned.
    MetricsProfile shown = profile;
    Predicate<Metric> kept = metric -> shown.getMetricInstance(metric) != null;
    MetricsRun snapshot = display.getSnapshotRun();
    // Folding happens only when the run or the snapshot has a metric the profile no longer has.
    // For example, with five metrics in the run and four in the profile, one metric is dropped
    // from both the display and the run; when all are kept, no copy is made.
    if (hasMetricsOutside(currentRun, kept) || (snapshot != null && hasMetricsOutside(snapshot, kept))) {
      display.retainMetrics(kept);
      currentRun = currentRun.withMetrics(kept);
    }
    display.setProfile(profile);
    display.updateMetricsResults(currentRun);
    refreshTitle();
  }

  /**
   * True when any metric fails the predicate; a run without metrics gives false.
   */
  private static boolean hasMetricsOutside(MetricsRun run, Predicate<Metric> kept) {
    return run.getMetrics().stream().anyMatch(kept.negate());
  }

  private void refreshTitle() {
    if (content != null) {
      content.setDisplayName(title());
      // Only a ChangedFilesScope supplies a coverage notice as the tab description; every other
      // scope clears it to null.
      content.setDescription(scope instanceof ChangedFilesScope changed ? changed.getCoverageNotice() : null);
    }
  }

  private String title() {
    var scopeName = ReadAction.computeBlocking(scope::getDisplayName);
    // A run without a timestamp shows an empty date.
    String date = currentRun.getTimestamp() == null ? "" : currentRun.getTimestamp().toDisplayString();
    // A compared view surfaces the snapshot it measures against in the tab title.
    MetricsRun snapshot = display.getSnapshotRun();
    // The compared title needs a snapshot that has a timestamp; otherwise the plain summary is
    // used.
    if (snapshot != null && snapshot.getTimestamp() != null) {
      return MetroBundle.message("ui.run.summary-compared", profile.getName(), scopeName,
          snapshot.getTimestamp().toDisplayString(), date);
    }
    return MetroBundle.message("ui.run.summary", profile.getName(), scopeName, date);
  }
}
