/*
 * A toolbar action that clears the comparison overlay from the view. update enables it only while
 * the view reports an overlay, and runs on the EDT because it reads view state.
 */
package stau.metro.ui.results;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;

import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetroBundle;

class RemoveDiffAction extends DumbAwareAction {
  private final MetricsView view;

  RemoveDiffAction(MetricsView view) {
    // Text and hint are bundle message pointers, resolved when shown rather than at construction.
    super(MetroBundle.messagePointer("ui.compare.dismiss-action"), MetroBundle.messagePointer("ui.compare.dismiss-hint"), AllIcons.Actions.Cancel);
    this.view = view;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent event) {
    view.removeDiffOverlay();
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.EDT;
  }

  @Override
  public void update(@NotNull AnActionEvent event) {
    event.getPresentation().setEnabled(view.hasDiffOverlay());
  }
}
