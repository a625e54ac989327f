/*
 * Builds one copy action per table. The action checks the table's selection on every update and
 * leaves the actual copying to the table.
 */
package stau.metro.ui.results;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;

import org.jetbrains.annotations.NotNull;

import stau.metro.i18n.MetroBundle;

/**
 * Copy action for a metric table: enabled while rows are selected, carries the
 * platform's $Copy shortcut and delegates to {@link NavigatableTable#copySelection()}.
 */
final class CopyAction {
    private CopyAction() {
    }

    static @NotNull AnAction create(@NotNull NavigatableTable table) {
        AnAction action = new DumbAwareAction(MetroBundle.message("column.copy")) {
            @Override
            public @NotNull ActionUpdateThread getActionUpdateThread() {
                // Selection is Swing state, so the update check runs on the UI thread.
                return ActionUpdateThread.EDT;
            }

            @Override
            public void update(@NotNull AnActionEvent e) {
                e.getPresentation().setEnabled(table.getSelectedRowCount() > 0);
            }

            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                table.copySelection();
            }
        };
        // Borrowing the $Copy shortcuts makes the usual copy keys trigger this action. getAction
        // returns null when no action has that id, and in that case the action has no shortcut.
        AnAction platformCopy = ActionManager.getInstance().getAction("$Copy");
        if (platformCopy != null) {
            action.copyShortcutFrom(platformCopy);
        }
        return action;
    }
}
