/*
 * Connects the platform autoscroll-to-source handler to NavigatableTable. The on/off state lives
 * in StauMetroConfig, and a selection change opens the table's lead row.
 */
package stau.metro.ui.results;

import com.intellij.ui.AutoScrollToSourceHandler;

import java.awt.Component;

import org.jetbrains.annotations.NotNull;

import stau.metro.settings.StauMetroConfig;

/** Keeps the source editor in step with the result selection while autoscroll is on. */
final class ResultsAutoscroll extends AutoScrollToSourceHandler {
  @Override
  protected boolean isAutoScrollMode() {
    return StauMetroConfig.getInstance().isAutoscroll();
  }

  @Override
  protected void setAutoScrollMode(boolean state) {
    StauMetroConfig.getInstance().setAutoscroll(state);
  }

  @Override
  protected void scrollToSource(@NotNull Component component) {
    // Selections restored programmatically do not open the source
    if (component instanceof NavigatableTable table && !table.isSelectionRestored()) {
      // False leaves focus in the table, so keyboard movement through the rows keeps working while
      // the editor follows.
      table.openLeadRow(false);
    }
  }
}
