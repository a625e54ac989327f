/*
 * Renders each profile row as two segments: a regular main text, then a grayed note preceded by
 * two spaces. Built-in profiles try a question text from the help bundle under a key built from
 * their prebuilt id; other profiles show their name with a kind note from the message bundle.
 */
package stau.metro.ui.profile;

import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.SimpleTextAttributes;

import javax.swing.JList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetricHelpBundle;
import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricsProfile;

/**
 * Draws one row of a profile list: the profile name followed by a gray note saying whether the
 * profile is a system, project or IDE profile.
 *
 * <p>Built-in profiles are listed under their question, with the profile name next to it. A
 * built-in profile without a question falls back to its name with the system note.
 */
public class ProfileListCellRenderer extends ColoredListCellRenderer<MetricsProfile> {
    @Override
    protected void customizeCellRenderer(@NotNull JList<? extends MetricsProfile> list,
            @Nullable MetricsProfile profile, int index, boolean selected, boolean hasFocus) {
        // A null value leaves the row without any text.
        if (profile == null) {
            return;
        }

        if (profile.isPrebuilt()) {
            // For a prebuilt id x the key is profile.x.question; a null result selects the
            // name-plus-system-note layout below.
            String question = MetricHelpBundle.find("profile." + profile.getPrebuiltId() + ".question");

            if (question == null) {
                append(profile.getName());
                append("  " + MetroBundle.message("profile.kind.system"), SimpleTextAttributes.GRAYED_ATTRIBUTES);
            } else {
                append(question);
                append("  " + profile.getName(), SimpleTextAttributes.GRAYED_ATTRIBUTES);
            }
            return;
        }

        append(profile.getName());
        // Non-prebuilt profiles are noted as project or IDE profiles depending on
        // isProjectProfile.
        append("  " + MetroBundle.message(profile.isProjectProfile() ? "profile.kind.project" : "profile.kind.ide"),
                SimpleTextAttributes.GRAYED_ATTRIBUTES);
    }
}
