/*
 * Builds a checkbox and an editable combobox of suggested references side by side, with the
 * combobox enabled exactly while the box is ticked. The static factory asks ChangedFilesScope for
 * a provider and fills the combobox from its suggestions; callers then read the tick state and the
 * trimmed reference back through the accessors.
 */
package stau.metro.ui.scope;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.text.TextWithMnemonic;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetroBundle;
import stau.metro.scope.ChangedFilesProvider;
import stau.metro.scope.ChangedFilesScope;

/**
 * The "Changed files only" UI row: a checkbox plus an editable reference combobox, which is enabled
 * only while the checkbox is selected. Only created when a {@link stau.metro.scope.ChangedFilesProvider}
 * is available for the project; the caller adds {@link #getComponent()}.
 */
public final class ChangedFilesChoice {

	private final JBCheckBox enabled;
	private final ComboBox<String> references;
	private final JPanel panel;

	private ChangedFilesChoice(@NotNull final List<String> suggestions) {
		enabled = new JBCheckBox();
		panel = new JPanel(new BorderLayout(JBUI.scale(8), 0));

		// The bundle text may carry a mnemonic marker; parsing strips it for display and, when one
		// is present, applies its character and index to the checkbox.
		final TextWithMnemonic text = TextWithMnemonic.parse(MetroBundle.message("ui.scope.changed-files"));
		enabled.setText(text.getText());
		if (text.hasMnemonic()) {
			enabled.setMnemonic(text.getMnemonicChar());
			enabled.setDisplayedMnemonicIndex(text.getMnemonicIndex());
		}

		references = new ComboBox<>(suggestions.toArray(String[]::new));
		references.setEditable(true);
		// Starts disabled to match the unticked checkbox; afterwards the item listener keeps them
		// in step, including when setSelected changes the tick.
		references.setEnabled(false);
		references.getAccessibleContext().setAccessibleName(MetroBundle.message("ui.scope.changed-files.accessible"));

		enabled.addItemListener(e -> references.setEnabled(enabled.isSelected()));

		panel.add(enabled, BorderLayout.WEST);
		panel.add(references, BorderLayout.CENTER);
	}

	/** Creates the row, or {@code null} when no provider is available. */
	public static @Nullable ChangedFilesChoice create(final @NotNull Project project) {
		final ChangedFilesProvider provider = ChangedFilesScope.providerFor(project);
		return provider == null ? null : new ChangedFilesChoice(provider.suggestedReferences(project));
	}

	public @NotNull JComponent getComponent() { return panel; }

	public boolean isSelected() { return enabled.isSelected(); }

	public void setSelected(final boolean selected) { enabled.setSelected(selected); }

	public @NotNull String getReference() {
		// Reads the editor instead of the selected item so typed text outside the list is
		// returned; valueOf turns a null item into the string "null" rather than throwing.
		return String.valueOf(references.getEditor().getItem()).trim();
	}

	public void setReference(final @NotNull String reference) {
		references.getEditor().setItem(reference);
	}

	public @NotNull List<String> getSuggestions() {
		// Copies the model into a new list, so callers changing it leave the dropdown untouched.
		final List<String> suggestions = new ArrayList<>();
		for (int i = 0; i < references.getItemCount(); i++) {
			suggestions.add(references.getItemAt(i));
		}
		return suggestions;
	}

	public boolean isReferenceEnabled() { return references.isEnabled(); }

}
