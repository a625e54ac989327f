/*
 * Binds a toolbar toggle to the autoscroll flag in StauMetroConfig: isSelected reads the shared
 * configuration instance and setSelected writes it, so the state lives in the configuration rather
 * than in the action.
 */
package stau.metro.ui.results;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareToggleAction;

import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetroBundle;
import stau.metro.settings.StauMetroConfig;

/**
 * Toolbar toggle for the autoscroll setting.
 */
class ToggleAutoscrollAction extends DumbAwareToggleAction {

    ToggleAutoscrollAction() {
        // The icon is set once on the template presentation that every presentation copies.
        getTemplatePresentation().setIcon(AllIcons.General.AutoscrollToSource);
    }

    @Override
    public void update(@NotNull AnActionEvent event) {
        super.update(event);
        // Text and description are read from MetroBundle on every update, after the superclass
        // update.
        event.getPresentation().setText(MetroBundle.message("ui.autoscroll.action"));
        event.getPresentation().setDescription(MetroBundle.message("ui.autoscroll.hint"));
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // Updates run on the event thread.
        return ActionUpdateThread.EDT;
    }

    @Override
    public boolean isSelected(@NotNull AnActionEvent event) {
        return StauMetroConfig.getInstance().isAutoscroll();
    }

    @Override
    public void setSelected(@NotNull AnActionEvent event, boolean selected) {
        StauMetroConfig.getInstance().setAutoscroll(selected);
    }
}
