/*
 * Backs the plugin's settings page. createComponent builds the Swing form, reset copies
 * StauMetroConfig into the controls, isModified compares the controls with the stored config, and
 * apply writes them back. apply restarts editor highlighting only when the language or a Kotlin
 * measurement option changed. The control fields are null before createComponent and after
 * disposeUIResources, so every lifecycle method checks each one for null before using it.
 */
package stau.metro.settings;

import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.JBIntSpinner;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.ui.TitledSeparator;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

import stau.metro.editor.EditorRefresh;
import stau.metro.i18n.MetroBundle;
import stau.metro.i18n.PluginLanguage;

public final class StauMetroConfigurable implements SearchableConfigurable {

    /**
     * These controls are shared between createComponent and the lifecycle methods. A null field
     * means no form exists, and the methods that read it then do nothing for that setting.
     */
    private @Nullable ComboBox<PluginLanguage> languageCombo;
    private @Nullable JBCheckBox includeGeneratedCodeBox;
    private @Nullable JBCheckBox saveHistoryBox;
    private @Nullable JBIntSpinner historyLimitSpinner;
    private @Nullable JBCheckBox kotlinScriptsBox;
    private @Nullable JBCheckBox gradleScriptsBox;
    private @Nullable JBCheckBox otherKotlinPlatformsBox;

    @Override
    public @NotNull @NonNls String getId() {
        return "stau.metro.settings";
    }

    @Override
    public @Nls String getDisplayName() {
        return "Stau Metro";
    }

    @Override
    public @NotNull JComponent createComponent() {
        languageCombo = new ComboBox<>(PluginLanguage.values());
        // Shows each enum constant by its localized label through label(). A null item, which a
        // combo can pass when nothing is selected, renders as empty text.
        languageCombo.setRenderer(new SimpleListCellRenderer<>() {
            @Override
            public void customize(@NotNull JList<? extends PluginLanguage> list, PluginLanguage language,
                                  int index, boolean selected, boolean hasFocus) {
                setText(language == null ? "" : label(language));
            }
        });

        includeGeneratedCodeBox = new JBCheckBox(MetroBundle.message("settings.include.generated.code"));

        saveHistoryBox = new JBCheckBox(MetroBundle.message("settings.history.save"));
        // Starts at 20 and allows 1 to 500. reset overwrites the start value with the stored limit
        // as soon as the form is shown.
        historyLimitSpinner = new JBIntSpinner(StauMetroConfig.DEFAULT_HISTORY_LIMIT,
                StauMetroConfig.MIN_HISTORY_LIMIT, StauMetroConfig.MAX_HISTORY_LIMIT);
        // Copies the spinner into an effectively final local so the listener keeps using this
        // instance. Reading the field instead could hit null after disposeUIResources clears it.
        JBIntSpinner limit = historyLimitSpinner;
        // The listener fires only when the selection actually changes. reset therefore sets the
        // spinner's enabled state directly instead of relying on this listener.
        saveHistoryBox.addItemListener(event -> limit.setEnabled(((JBCheckBox) event.getItem()).isSelected()));

        kotlinScriptsBox = new JBCheckBox(MetroBundle.message("settings.measure.kotlin.scripts"));
        gradleScriptsBox = new JBCheckBox(MetroBundle.message("settings.measure.gradle.scripts"));
        otherKotlinPlatformsBox = new JBCheckBox(MetroBundle.message("settings.measure.other.kotlin.platforms"));
        JBCheckBox scripts = kotlinScriptsBox;
        JBCheckBox gradle = gradleScriptsBox;
        // The Gradle sub-option is only enabled while Kotlin scripts are measured; reset() sets the initial state.
        scripts.addItemListener(event -> gradle.setEnabled(scripts.isSelected()));
        gradle.setEnabled(false);
        JPanel indentedGradle = new JPanel(new BorderLayout());
        // Indents the Gradle box by the checkbox text offset, so its text lines up under the
        // Kotlin scripts label and reads as a sub-option.
        indentedGradle.setBorder(JBUI.Borders.emptyLeft(UIUtil.getCheckBoxTextHorizontalOffset(scripts)));
        indentedGradle.add(gradle, BorderLayout.CENTER);

        // Rows appear in this order. The trailing filler panel takes the spare vertical space,
        // which keeps the rows packed at the top of the page.
        return FormBuilder.createFormBuilder()
                .addLabeledComponent(MetroBundle.message("settings.language"), languageCombo)
                .addComponentToRightColumn(new JBLabel(MetroBundle.message("settings.language.note"),
                        UIUtil.ComponentStyle.SMALL, UIUtil.FontColor.BRIGHTER))
                .addComponent(includeGeneratedCodeBox)
                .addComponent(new JBLabel(MetroBundle.message("settings.include.generated.code.note"),
                        UIUtil.ComponentStyle.SMALL, UIUtil.FontColor.BRIGHTER))
                .addComponent(saveHistoryBox)
                .addLabeledComponent(MetroBundle.message("settings.history.limit"), historyLimitSpinner)
                .addComponent(new JBLabel(MetroBundle.message("settings.history.note"),
                        UIUtil.ComponentStyle.SMALL, UIUtil.FontColor.BRIGHTER))
                .addComponent(new TitledSeparator(MetroBundle.message("settings.kotlin")))
                .addComponent(kotlinScriptsBox)
                .addComponent(indentedGradle)
                .addComponent(otherKotlinPlatformsBox)
                .addComponent(new JBLabel(MetroBundle.message("settings.measure.kotlin.note"),
                        UIUtil.ComponentStyle.SMALL, UIUtil.FontColor.BRIGHTER))
                .addComponentFillVertically(new JPanel(), 0)
                .getPanel();
    }

    /**
     * This switch expression must cover every PluginLanguage constant, so adding a language
     * without a case here will not compile.
     */
    private static @Nls String label(PluginLanguage language) {
        return switch (language) {
            case AUTO -> MetroBundle.message("settings.language.auto");
            case ES -> MetroBundle.message("settings.language.es");
            case EN -> MetroBundle.message("settings.language.en");
        };
    }

    @Override
    public boolean isModified() {
        // A setting counts as modified only when its control exists and differs from the stored
        // value. With no form, every comparison is false and the method returns false.
        StauMetroConfig config = StauMetroConfig.getInstance();
        return (languageCombo != null && languageCombo.getItem() != config.getLanguage())
                || (includeGeneratedCodeBox != null && includeGeneratedCodeBox.isSelected() != config.isIncludeGeneratedCode())
                || (saveHistoryBox != null && saveHistoryBox.isSelected() != config.isSaveHistory())
                || (historyLimitSpinner != null && historyLimitSpinner.getNumber() != config.getHistoryLimit())
                || isKotlinModified(config);
    }

    /**
     * Kept separate because apply also calls it to decide whether highlighting must restart.
     */
    private boolean isKotlinModified(StauMetroConfig config) {
        return (kotlinScriptsBox != null && kotlinScriptsBox.isSelected() != config.isMeasureKotlinScripts())
                || (gradleScriptsBox != null && gradleScriptsBox.isSelected() != config.isMeasureGradleScripts())
                || (otherKotlinPlatformsBox != null && otherKotlinPlatformsBox.isSelected() != config.isMeasureOtherKotlinPlatforms());
    }

    @Override
    public void apply() {
        // Plain settings are written first without side effects. The Kotlin and language settings
        // are compared before they are written, so that a change can trigger a restart.
        StauMetroConfig config = StauMetroConfig.getInstance();
        if (includeGeneratedCodeBox != null) {
            config.setIncludeGeneratedCode(includeGeneratedCodeBox.isSelected());
        }
        if (saveHistoryBox != null) {
            config.setSaveHistory(saveHistoryBox.isSelected());
        }
        if (historyLimitSpinner != null) {
            config.setHistoryLimit(historyLimitSpinner.getNumber());
        }
        // Must run before the Kotlin setters below. Once they write the new values, the comparison
        // would always see equal values. For example, unticking Gradle scripts gives true here,
        // but false if checked after setMeasureGradleScripts.
        boolean restart = isKotlinModified(config);
        if (kotlinScriptsBox != null) {
            config.setMeasureKotlinScripts(kotlinScriptsBox.isSelected());
        }
        if (gradleScriptsBox != null) {
            config.setMeasureGradleScripts(gradleScriptsBox.isSelected());
        }
        if (otherKotlinPlatformsBox != null) {
            config.setMeasureOtherKotlinPlatforms(otherKotlinPlatformsBox.isSelected());
        }
        if (languageCombo != null) {
            // For the same reason, the language is compared before setLanguage stores it. A
            // language change alone also sets restart.
            restart |= languageCombo.getItem() != config.getLanguage();
            config.setLanguage(languageCombo.getItem());
        }

        // The history and generated-code settings never trigger a restart on their own.
        if (restart) {
            EditorRefresh.restartHighlighting();
        }
    }

    @Override
    public void reset() {
        // Loads stored values into whichever controls exist, so the form matches the config each
        // time it is shown or reset.
        StauMetroConfig config = StauMetroConfig.getInstance();
        if (languageCombo != null) {
            languageCombo.setItem(config.getLanguage());
        }
        if (includeGeneratedCodeBox != null) {
            includeGeneratedCodeBox.setSelected(config.isIncludeGeneratedCode());
        }
        if (saveHistoryBox != null) {
            saveHistoryBox.setSelected(config.isSaveHistory());
        }
        if (historyLimitSpinner != null) {
            historyLimitSpinner.setNumber(config.getHistoryLimit());
            // Set explicitly because the checkbox listener does not fire when setSelected leaves
            // the state unchanged.
            historyLimitSpinner.setEnabled(config.isSaveHistory());
        }
        if (kotlinScriptsBox != null) {
            kotlinScriptsBox.setSelected(config.isMeasureKotlinScripts());
        }
        if (gradleScriptsBox != null) {
            gradleScriptsBox.setSelected(config.isMeasureGradleScripts());
            // The Gradle box is enabled only while Kotlin scripts are measured. This mirrors the
            // listener, which stays silent if the state is unchanged.
            gradleScriptsBox.setEnabled(config.isMeasureKotlinScripts());
        }
        if (otherKotlinPlatformsBox != null) {
            otherKotlinPlatformsBox.setSelected(config.isMeasureOtherKotlinPlatforms());
        }
    }

    @Override
    public void disposeUIResources() {
        // Dropping the references makes isModified, apply and reset no-ops until createComponent
        // builds a new form.
        languageCombo = null;
        includeGeneratedCodeBox = null;
        saveHistoryBox = null;
        historyLimitSpinner = null;
        kotlinScriptsBox = null;
        gradleScriptsBox = null;
        otherKotlinPlatformsBox = null;
    }

    /** For tests: selects a language in the panel before apply (simulating choice in the dialog). */
    @TestOnly
    void selectLanguage(@NotNull PluginLanguage language) {
        // Does nothing before createComponent, because the combo does not exist yet.
        if (languageCombo != null) {
            languageCombo.setItem(language);
        }
    }
}
