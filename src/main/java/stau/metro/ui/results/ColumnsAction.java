/*
 * Adds a toolbar button that lists the columns of the table for the level selected in the view, in
 * a searchable popup built by ColumnMenu. update and actionPerformed both read that selection from
 * the same view.
 */
package stau.metro.ui.results;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.ui.popup.JBPopupFactory;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.MetricLevel;
import stau.metro.i18n.MetroBundle;

/**
 * Toolbar button that opens the column popup for the selected level's table.
 */
class ColumnsAction extends DumbAwareAction {
    private final MetricsView view;

    ColumnsAction(@NotNull MetricsView view) {
        super(MetroBundle.messagePointer("ui.columns.action"),
                MetroBundle.messagePointer("ui.columns.hint"),
                AllIcons.Actions.Show);
        this.view = view;
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // update runs on the UI thread, where reading the view's selection is allowed.
        return ActionUpdateThread.EDT;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        e.getPresentation().setEnabled(view.getSelectedLevel() != null);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        MetricLevel level = view.getSelectedLevel();
        // The selection can change between update and the click, so it is checked again here.
        if (level == null) return;
        DefaultActionGroup group = ColumnMenu.columns(view.getMetricsDisplay().getTable(level), true);
        // The trailing true lets disabled entries appear in the popup, which is placed relative to
        // the component that fired the event.
        JBPopupFactory.getInstance()
                .createActionGroupPopup(MetroBundle.message("ui.columns.action"), group,
                        e.getDataContext(), JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, true)
                .showInBestPositionFor(e.getDataContext());
    }
}
