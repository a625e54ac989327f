/*
 * Modal dialog that gathers the export choices for one target file whose format is fixed when it
 * is built. Layout radio buttons appear only for JSON-type formats, and the selected layout can
 * replace that format. Content buttons always appear, and CSV controls appear only for CSV. The
 * listeners keep the controls consistent: a layout change enables or disables the content buttons
 * and shows or hides the issues note, and a content change enables or disables the metric-ID
 * checkbox. Callers read the result through format, content and options after showAndGet returns
 * true.
 */
package stau.metro.ui.results;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.UIUtil;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JList;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

import stau.metro.export.CsvOptions;
import stau.metro.export.CsvSeparator;
import stau.metro.export.ExportContent;
import stau.metro.export.ExportFormat;
import stau.metro.i18n.MetroBundle;

/**
 * Asks how the metrics are exported: the JSON layout for JSON files, the content to export, and for CSV the
 * separator, BOM and metric IDs, which start from the given options.
 */
final class ExportDialog extends DialogWrapper {

    /**
     * The layouts offered when the file is a JSON type; each one becomes a radio button and can be
     * returned by format().
     */
    private static final List<ExportFormat> JSON_LAYOUTS = List.of(ExportFormat.JSON, ExportFormat.SONAR);

    private final ExportFormat format;
    /**
     * Stays empty for non-JSON formats, and format() depends on that to fall back to the
     * constructor's format.
     */
    private final Map<ExportFormat, JBRadioButton> layoutButtons = new EnumMap<>(ExportFormat.class);
    private final Map<ExportContent, JBRadioButton> contentButtons = new EnumMap<>(ExportContent.class);
    /**
     * Added to the panel only for JSON or issue formats; formatChanged sets whether it is visible.
     */
    private final JBLabel issuesNote = note("export.issues.note");
    private final ComboBox<CsvSeparator> separatorCombo = new ComboBox<>(CsvSeparator.values());
    private final JBCheckBox bomCheck = new JBCheckBox(MetroBundle.message("export.csv.bom"));
    private final JBCheckBox idsCheck = new JBCheckBox(MetroBundle.message("export.csv.ids"));
    /**
     * Assigned in createCenterPanel, which init calls, and kept only so tests can reach the built
     * form.
     */
    private JComponent panel;

    ExportDialog(@Nullable Project project, @NotNull ExportFormat format, @NotNull CsvOptions initial) {
        super(project, false);
        this.format = format;
        if (format.isJson()) {
            var layouts = new ButtonGroup();
            for (var layout : JSON_LAYOUTS) {
                // The layout matching the file's format starts selected, so with no user change
                // format() returns the original format.
                var button = new JBRadioButton(layoutLabel(layout), layout == format);
                button.addActionListener(event -> formatChanged());
                layouts.add(button);
                layoutButtons.put(layout, button);
            }
        }
        var group = new ButtonGroup();
        for (var content : ExportContent.values()) {
            // ALL starts selected, which leaves the ID checkbox enabled without calling
            // contentChanged.
            var button = new JBRadioButton(label(content), content == ExportContent.ALL);
            button.addActionListener(event -> contentChanged());
            group.add(button);
            contentButtons.put(content, button);
        }
        // The CSV controls are seeded from the given options for every format, but they are only
        // added to the panel for CSV.
        separatorCombo.setItem(initial.separator());
        bomCheck.setSelected(initial.bom());
        idsCheck.setSelected(initial.metricIds());
        setTitle(MetroBundle.message("export.title", format.fileType()));
        // init builds the center panel, so every button and checkbox must exist before this call.
        init();
        // Applies the initial layout's state to the content buttons and the note, because the
        // listeners only react to later clicks.
        formatChanged();
    }

    @Override
    protected @NotNull JComponent createCenterPanel() {
        var form = FormBuilder.createFormBuilder();
        if (format.isJson()) {
            form.addComponent(new JBLabel(MetroBundle.message("export.json.layout")))
                    .addComponent(layoutButtons.get(ExportFormat.JSON))
                    .addComponentToRightColumn(note("export.json.layout.results.note"))
                    .addComponent(layoutButtons.get(ExportFormat.SONAR))
                    .addComponentToRightColumn(note("export.json.layout.sonar.note"))
                    .addVerticalGap(8);
        }
        for (var content : ExportContent.values())
            form.addComponent(contentButtons.get(content)).addComponentToRightColumn(note(noteKey(content)));
        // For a JSON file the chosen layout can change whether the format counts as an issues
        // format, so the note is laid out and formatChanged shows or hides it.
        if (format.isJson() || format.isIssues()) form.addVerticalGap(4).addComponent(issuesNote);
        if (format == ExportFormat.CSV) {
            separatorCombo.setRenderer(new SimpleListCellRenderer<>() {
                @Override
                public void customize(@NotNull JList<? extends CsvSeparator> list, CsvSeparator separator,
                                      int index, boolean selected, boolean hasFocus) {
                    // A null separator gets empty text instead of being passed to label.
                    setText(separator == null ? "" : label(separator));
                }
            });
            form.addVerticalGap(8)
                    .addLabeledComponent(MetroBundle.message("export.csv.separator"), separatorCombo)
                    .addComponent(bomCheck).addComponentToRightColumn(note("export.csv.bom.note"))
                    .addComponent(idsCheck).addComponentToRightColumn(note("export.csv.ids.note"));
        }
        panel = form.getPanel();
        return panel;
    }

    private static JBLabel note(String key) {
        return new JBLabel(MetroBundle.message(key), UIUtil.ComponentStyle.SMALL, UIUtil.FontColor.BRIGHTER);
    }

    private void contentChanged() {
        // The metric-ID option is disabled when only the summary is exported.
        idsCheck.setEnabled(content() != ExportContent.SUMMARY);
    }

    /** Issue formats always export the summary, so the content buttons are disabled for them. */
    private void formatChanged() {
        var issues = format().isIssues();
        for (var button : contentButtons.values()) button.setEnabled(!issues);
        issuesNote.setVisible(issues);
    }

    private static @Nls String layoutLabel(ExportFormat layout) {
        return layout == ExportFormat.SONAR ? MetroBundle.message("export.json.layout.sonar")
                : MetroBundle.message("export.json.layout.results");
    }

    private static @Nls String label(ExportContent content) {
        return switch (content) {
            case ALL -> MetroBundle.message("export.content.all");
            case SHOWN_ROWS -> MetroBundle.message("export.content.shown-rows");
            case SUMMARY -> MetroBundle.message("export.content.summary");
        };
    }

    private String noteKey(ExportContent content) {
        return switch (content) {
            // CSV and XML exports of ALL get the note for table output, and every other format
            // gets the summary note.
            case ALL -> format == ExportFormat.CSV || format == ExportFormat.XML ? "export.content.all.note.tables"
                    : "export.content.all.note.summary";
            case SHOWN_ROWS -> "export.content.shown-rows.note";
            case SUMMARY -> "export.content.summary.note";
        };
    }

    private static @Nls String label(CsvSeparator separator) {
        return switch (separator) {
            case COMMA -> MetroBundle.message("export.csv.separator.comma");
            case SEMICOLON -> MetroBundle.message("export.csv.separator.semicolon");
            case TAB -> MetroBundle.message("export.csv.separator.tab");
        };
    }

    @Override
    public @Nullable JComponent getPreferredFocusedComponent() {
        // A JSON file focuses its selected layout button, an issues format leaves focus to the
        // default because its content buttons are disabled, and any other format focuses the
        // selected content button.
        if (format.isJson()) return layoutButtons.get(format());
        return format.isIssues() ? null : contentButtons.get(content());
    }

    @NotNull ExportFormat format() {
        // Returns the selected layout, or the constructor's format when no layout buttons exist;
        // for example, a CSV file has an empty map and always yields CSV.
        return layoutButtons.entrySet().stream().filter(entry -> entry.getValue().isSelected())
                .findFirst().map(Map.Entry::getKey).orElse(format);
    }

    @NotNull ExportContent content() {
        // Issue formats force SUMMARY whatever the buttons show; otherwise the selected button
        // wins, with ALL as the fallback.
        if (format().isIssues()) return ExportContent.SUMMARY;
        return contentButtons.entrySet().stream().filter(entry -> entry.getValue().isSelected())
                .findFirst().map(Map.Entry::getKey).orElse(ExportContent.ALL);
    }

    CsvOptions options() {
        // Built directly from the current control values; ExportAction only reads these options
        // when the format is CSV.
        return new CsvOptions(separatorCombo.getItem(), bomCheck.isSelected(), idsCheck.isSelected());
    }

    @TestOnly
    JComponent panel() { return panel; }

    @TestOnly
    JBRadioButton contentButton(@NotNull ExportContent content) { return contentButtons.get(content); }

    @TestOnly
    @Nullable JBRadioButton layoutButton(@NotNull ExportFormat layout) { return layoutButtons.get(layout); }

    @TestOnly
    JBLabel issuesNote() { return issuesNote; }

    @TestOnly
    ComboBox<CsvSeparator> separatorCombo() { return separatorCombo; }

    @TestOnly
    JBCheckBox bomCheck() { return bomCheck; }

    @TestOnly
    JBCheckBox idsCheck() { return idsCheck; }
}
