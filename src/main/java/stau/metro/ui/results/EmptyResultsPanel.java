/*
 * Placeholder panel shown in the metrics tool window before any results exist, whose empty text
 * offers a link that triggers the calculate metrics action.
 */
package stau.metro.ui.results;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.JBPanelWithEmptyText;

import org.jetbrains.annotations.NonNls;

import stau.metro.i18n.MetroBundle;

/**
 * The tool window's canvas before any metrics have been computed: an empty-text hint
 * with a link that runs the calculate metrics action.
 */
final class EmptyResultsPanel extends JBPanelWithEmptyText {

	/**
	 * Id of the action the link runs.
	 */
	@NonNls
	static final String CALCULATE_ACTION_ID = "StauMetro.CalculateMetrics";

	EmptyResultsPanel() {
		getEmptyText()
			.setText(MetroBundle.message("toolwindow.empty.text"))
			.appendLine(MetroBundle.message("action.StauMetro.CalculateMetrics.text"),
					SimpleTextAttributes.LINK_ATTRIBUTES, event -> calculate());
	}

	private void calculate() {
		final var action = ActionManager.getInstance().getAction(CALCULATE_ACTION_ID);
		if (action != null) {
			// A missing action is ignored; otherwise it runs with no input event, this panel as
			// context component, place ToolwindowContent, and now set to true.
			ActionManager.getInstance().tryToExecute(action, null, this, "ToolwindowContent", true);
		}
	}

}
