/*
 * Keeps the metrics tool window's availability in step with the project. The window is available
 * when some module has source roots of the JavaModuleSourceRootTypes.SOURCES kinds, or when a tab
 * other than the empty state exists. init sets the titles and registers two triggers, one for
 * content changes and one for module root changes. Both end in setAvailable(true) or in
 * refreshAvailability. createToolWindowContent only installs the empty state through
 * EmptyState.keepIn, and root changes that arrive off the EDT are moved onto it before the window
 * is touched.
 */
package stau.metro.ui.results;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootEvent;
import com.intellij.openapi.roots.ModuleRootListener;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.ContentManagerListener;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.java.JavaModuleSourceRootTypes;

import stau.metro.i18n.MetroBundle;

/**
 * Factory for the "Stau Metro" tool window — one tab per metrics calculation. The
 * window is <em>available</em> whenever the project has Java or Kotlin source roots
 * (so it can be opened empty, before the first calculation) or there is at least one
 * result to inspect.
 */
public final class MetricsToolWindowFactory implements ToolWindowFactory, DumbAware {

  @Override
  public void init(@NotNull ToolWindow toolWindow) {
    toolWindow.setStripeTitle(MetroBundle.message("toolwindow.title"));
    toolWindow.setTitle(MetroBundle.message("toolwindow.title"));
    toolWindow.getContentManager().addContentManagerListener(new ContentManagerListener() {
      @Override
      public void contentAdded(@NotNull ContentManagerEvent event) {
        // A results tab was added, so the window becomes available at once without recomputing.
        // The empty-state content is skipped so that installing it never counts as a result.
        if (!EmptyState.isEmptyState(event.getContent())) toolWindow.setAvailable(true);
      }

      @Override
      public void contentRemoved(@NotNull ContentManagerEvent event) {
        // Removing a results tab may leave only the empty state, so availability is recomputed
        // from the remaining results and the source roots instead of simply being switched off.
        if (!EmptyState.isEmptyState(event.getContent())) refreshAvailability(toolWindow);
      }
    });
    // Tying the connection to the tool window's disposable ends the root listener when the window
    // goes away.
    toolWindow.getProject().getMessageBus().connect(toolWindow.getDisposable())
        .subscribe(ModuleRootListener.TOPIC, new ModuleRootListener() {
          @Override
          public void rootsChanged(@NotNull ModuleRootEvent event) {
            rootsChangedIn(toolWindow);
          }
        });
  }

  /**
   * Re-evaluates availability after a roots change — directly when already on the EDT,
   * otherwise queued there until the project is disposed.
   */
  static void rootsChangedIn(@NotNull ToolWindow toolWindow) {
    if (ApplicationManager.getApplication().isDispatchThread()) {
      refreshAvailability(toolWindow);
    } else {
      // Passing project.getDisposed() as the expiry condition drops the queued refresh if the
      // project closes before the EDT runs it.
      ApplicationManager.getApplication()
          .invokeLater(() -> refreshAvailability(toolWindow), toolWindow.getProject().getDisposed());
    }
  }

  @Override
  public boolean shouldBeAvailable(@NotNull Project project) {
    return hasJavaOrKotlinSources(project);
  }

  @Override
  public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
    EmptyState.keepIn(toolWindow);
  }

  /** Shows as available if there are results to inspect or Java/Kotlin sources to calculate on. */
  private static void refreshAvailability(@NotNull ToolWindow toolWindow) {
    // A queued refresh can still run after the window was disposed; returning early keeps it from
    // touching a dead window.
    if (toolWindow.isDisposed()) {
      return;
    }
    Project project = toolWindow.getProject();
    // hasResults is checked first, so when results exist the short-circuit skips the read action
    // over all modules.
    toolWindow.setAvailable(EmptyState.hasResults(toolWindow.getContentManager()) || hasJavaOrKotlinSources(project));
  }

  static boolean hasJavaOrKotlinSources(@NotNull Project project) {
    // The disposed check comes first so modules are never looked up on a closed project. The roots
    // are read under a read action, anyMatch stops at the first module with a source root, and a
    // project without modules yields false.
    return !project.isDisposed() && ReadAction.computeBlocking(() ->
        Arrays.stream(ModuleManager.getInstance(project).getModules()).anyMatch(
            module -> !ModuleRootManager.getInstance(module)
                .getSourceRoots(JavaModuleSourceRootTypes.SOURCES).isEmpty()));
  }
}
