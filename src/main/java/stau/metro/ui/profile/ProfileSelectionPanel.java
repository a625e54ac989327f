/*
 * Builds a panel with a row holding the profile combo box and a manage button, and below it an
 * HTML pane describing the selected profile. Choosing an item writes the selection straight to the
 * shared repository and refreshes the description. The manage button opens the configuration
 * dialog and, once it returns, rebuilds the combo model and the description from the repository.
 */
package stau.metro.ui.profile;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

import org.jetbrains.annotations.TestOnly;

import stau.metro.help.MetricHelpRenderer;
import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricsProfile;
import stau.metro.profile.MetricsProfileRepository;
import stau.metro.ui.help.HelpPane;

/**
 * A combo box listing the metric profiles and choosing which of them is applied, with a button
 * opening the {@link MetricsConfigurationDialog} to manage profiles.
 *
 * <p>Below the row the panel shows the description of the selected profile.
 */
public final class ProfileSelectionPanel extends JPanel {
    /**
     * The width the description wraps at, independent of the space the panel currently has.
     */
    private static final int DESCRIPTION_WIDTH = 420;

    /**
     * The application-wide repository, which is also handed to the configuration dialog opened
     * below.
     */
    private final MetricsProfileRepository repository = MetricsProfileRepository.getInstance();
    private final Project project;
    private final ComboBox<MetricsProfile> profiles;
    private final JEditorPane description = new JEditorPane();

    public ProfileSelectionPanel(Project project) {
        super(new BorderLayout(0, JBUI.scale(6)));
        this.project = project;

        profiles = new ComboBox<>(repository.getProfiles(project));
        profiles.setRenderer(new ProfileListCellRenderer());
        profiles.setSelectedItem(repository.getSelectedProfile(project));
        // Added after the initial setSelectedItem, so building the panel does not write a
        // selection back to the repository.
        profiles.addActionListener(event -> {
            // The pattern match skips a null selection, so only an actual profile is stored and
            // described.
            if (profiles.getSelectedItem() instanceof MetricsProfile profile) {
                repository.setSelectedProfile(profile);
                showDescription(profile);
            }
        });

        JButton configure = new JButton(MetroBundle.message("ui.profile.manage"));
        configure.addActionListener(event -> {
            // showAndGet blocks until the dialog closes; its result is ignored and the panel
            // resyncs either way.
            new MetricsConfigurationDialog(project, repository).showAndGet();
            profilesDialogClosed();
        });

        JPanel row = new JPanel(new BorderLayout(JBUI.scale(6), 0));
        row.add(profiles, BorderLayout.CENTER);
        row.add(configure, BorderLayout.EAST);

        HelpPane.configure(description);
        // Transparent so the panel background shows behind the description.
        description.setOpaque(false);

        add(row, BorderLayout.NORTH);
        add(description, BorderLayout.CENTER);

        showDescription(repository.getSelectedProfile(project));
    }

    /**
     * Syncs the drop-down with {@link #repository} after the profile manager dialog was closed: it may
     * have changed the profiles or the selection.
     */
    void profilesDialogClosed() {
        // A fresh model replaces the old one, so profiles added or deleted in the dialog appear in
        // the list.
        profiles.setModel(new DefaultComboBoxModel<>(repository.getProfiles(project)));

        MetricsProfile selected = repository.getSelectedProfile(project);
        profiles.setSelectedItem(selected);
        showDescription(selected);
    }

    /**
     * The combo box listing the profiles, for tests.
     */
    @TestOnly ComboBox<MetricsProfile> profilesCombo() {
        return profiles;
    }

    private void showDescription(MetricsProfile profile) {
        // A null profile and an empty rendered description both end in a cleared pane.
        String html = profile == null ? "" : MetricHelpRenderer.profileDescription(profile);

        if (html.isEmpty()) {
            HelpPane.clear(description);
        } else {
            description.setText(html);
        }

        // size under the fixed wrapping width first, so the reported preferred height is the one the
        // text needs at that width
        description.setPreferredSize(null);
        // Short.MAX_VALUE as height keeps the vertical extent from limiting the layout while the
        // text wraps at the scaled width.
        description.setSize(JBUI.scale(DESCRIPTION_WIDTH), Short.MAX_VALUE);
        // Pinning the preferred width stops the BorderLayout from sizing the panel to the
        // unwrapped text.
        description.setPreferredSize(new Dimension(JBUI.scale(DESCRIPTION_WIDTH), description.getPreferredSize().height));
        // Lets the parent layout pick up the new preferred height.
        revalidate();
    }
}
