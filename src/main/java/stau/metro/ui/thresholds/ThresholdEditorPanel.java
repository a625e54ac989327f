/*
 * Edits the warning and error thresholds, above and below, of one bound metric instance at a time,
 * writing each change straight into that instance. Each side/level slot has a mode combo and a
 * text field. Their listeners feed modeChanged and valueChanged, which update the model and then
 * go through changed() to refresh reference-mode cells, the incoherence label and the preview
 * before calling the host's callback. A shared updating flag mutes those listeners while the code
 * fills the form itself. Unparsable texts and edited instances are remembered per instance
 * identity across rebinds, so validateThresholds can report instances no longer shown;
 * discardInvalidValues drops that memory.
 */
package stau.metro.ui.thresholds;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.JBUI;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;
import org.jetbrains.annotations.TestOnly;

import stau.metro.core.Metric;
import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricInstance;
import stau.metro.profile.Side;
import stau.metro.profile.ThresholdLevel;
import stau.metro.profile.ThresholdSetting;
import stau.metro.run.MetricsResult;
import stau.metro.thresholds.ThresholdResolver;

/**
 * Edits the four thresholds of a metric instance.
 *
 * <p>A table of cells (rows = sides, columns = levels), each with a mode and a
 * value, a shared "%" indicator for the ratios, an incoherence warning and a
 * preview of the run when one is supplied.</p>
 *
 * <p>The panel mutates the bound metric instance directly; {@link #onChange} lets
 * the host know that something changed. {@link #validateThresholds} returns
 * the validation error, if any.</p>
 */
public final class ThresholdEditorPanel extends JPanel {

    /**
     * The three choices of each cell's combo. modeOf maps every ThresholdSetting kind to one of
     * them, and modeChanged maps the selection back, with REFERENCE standing for INHERIT.
     */
    enum Mode {
        REFERENCE("threshold.editor.mode.reference"),
        CUSTOM("threshold.editor.mode.custom"),
        OFF("threshold.editor.mode.off");

        /**
         * Bundle key resolved on every text() call, so the combo renderer always shows the current
         * translation.
         */
        private final String key;

        Mode(@PropertyKey(resourceBundle = "messages.MetroBundle") String key) {
            this.key = key;
        }

        @Nls
        String text() {
            return MetroBundle.message(key);
        }
    }

    /** A value cell of the table. */
    private record Slot(Side side, ThresholdLevel level) {
    }

    /**
     * Shown in a reference-mode cell that has no reference value or whose reference is discarded.
     * It differs from the empty text used for OFF or when no instance is bound.
     */
    private static final @NonNls String NO_VALUE = "\u2014";

    /**
     * Client property that draws the error outline on a field. It is set to OUTLINE_ERROR for
     * unparsable text and cleared by putting null.
     */
    private static final @NonNls String OUTLINE = "JComponent.outline";
    private static final @NonNls String OUTLINE_ERROR = "error";

    /**
     * Runs after every model change and also after an unparsable entry that leaves the model
     * untouched, so the host can revalidate in both cases.
     */
    private final Runnable onChange;

    /**
     * Both maps are keyed by Slot and filled once by createCell. Record equality lets a freshly
     * built Slot(side, level) find the same entry, as validateThresholds and the test accessors
     * do.
     */
    private final Map<Slot, ComboBox<Mode>> modes = new HashMap<>();
    private final Map<Slot, JBTextField> fields = new HashMap<>();
    /**
     * One label per cell, all shown or hidden together by setMetricInstance.
     */
    private final List<JBLabel> percentLabels = new ArrayList<>();
    private final JBLabel incoherence = new JBLabel();
    private final ThresholdPreview preview;

    /**
     * The free-text values that could not be parsed, per instance and per cell.
     * The model keeps the previous valid value; the typed text is displayed
     * again when the instance is bound again.
     */
    private final Map<MetricInstance, Map<Slot, String>> invalidTexts = new IdentityHashMap<>();

    /** The instances whose thresholds were modified during this edit session. */
    private final Set<MetricInstance> changedInstances = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Null when nothing is bound; every cell then shows empty text and is disabled.
     */
    private @Nullable MetricInstance instance;
    /**
     * Always false while instance is null, because setMetricInstance ANDs it with instance !=
     * null.
     */
    private boolean editable;
    /** Suppresses the listeners while the form is populated programmatically. */
    private boolean updating;

    /** Without a preview. */
    public ThresholdEditorPanel(@NotNull Runnable onChange) {
        this(onChange, null, null);
    }

    /** @param run a run that feeds the live preview (may be {@code null}) */
    public ThresholdEditorPanel(@NotNull Runnable onChange, @Nullable MetricsResult run, @Nullable Disposable parent) {
        // Grid layout: row 0 holds the level headers in columns 1 and 2, then one row per Side,
        // then the incoherence row and the preview.
        super(new GridBagLayout());
        this.onChange = onChange;
        // The preview is always created, even without a run, so show and thresholdsChanged can be
        // called unconditionally.
        this.preview = new ThresholdPreview(run, parent);

        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = JBUI.insets(2, 4);
        gc.anchor = GridBagConstraints.WEST;

        gc.gridy = 0;
        gc.gridx = 1;
        add(new JBLabel(levelText(ThresholdLevel.WARNING)), gc);
        gc.gridx = 2;
        add(new JBLabel(levelText(ThresholdLevel.ERROR)), gc);

        for (Side side : Side.values()) {
            gc.gridy++;
            gc.gridx = 0;
            add(new JBLabel(sideText(side)), gc);
            for (ThresholdLevel level : ThresholdLevel.values()) {
                // Every level other than WARNING goes to column 2, under the ERROR header.
                gc.gridx = level == ThresholdLevel.WARNING ? 1 : 2;
                add(createCell(new Slot(side, level)), gc);
            }
        }

        gc.gridy++;
        gc.gridx = 0;
        // gridwidth is not reset afterwards, so the preview row below also spans all three
        // columns.
        gc.gridwidth = 3;
        incoherence.setIcon(AllIcons.General.Warning);
        incoherence.setVisible(false);
        add(incoherence, gc);

        gc.gridy++;
        // Only the preview gets weight, so it alone absorbs extra space when the panel grows.
        gc.weightx = 1.0;
        gc.weighty = 1.0;
        gc.fill = GridBagConstraints.BOTH;
        add(this.preview, gc);

        // Starts unbound, so the cells begin disabled, the percent labels hidden and the
        // incoherence warning hidden.
        setMetricInstance(null, false);
    }

    private static String levelText(ThresholdLevel level) {
        return MetroBundle.message(level == ThresholdLevel.WARNING
                ? "threshold.editor.warning"
                : "threshold.editor.error");
    }

    private static String sideText(Side side) {
        return MetroBundle.message(side == Side.ABOVE
                ? "threshold.editor.above"
                : "threshold.editor.below");
    }

    private JComponent createCell(Slot slot) {
        ComboBox<Mode> modeBox = new ComboBox<>(Mode.values());
        modeBox.setRenderer(new SimpleListCellRenderer<>() {
            @Override
            public void customize(@NotNull JList<? extends Mode> list, Mode value, int index,
                                  boolean selected, boolean focused) {
                setText(value == null ? "" : value.text());
            }
        });
        // Also fires on programmatic setSelectedItem; modeChanged ignores those calls while
        // updating is set.
        modeBox.addActionListener(event -> modeChanged(slot));

        JBTextField field = new JBTextField(6);
        // Keeps the field in its cell when a long incoherence warning squeezes the grid to the
        // minimum sizes of its cells.
        field.setMinimumSize(field.getPreferredSize());
        field.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent event) {
                // Fires on every edit, including setText from showValue. valueChanged returns
                // early while updating is set, so redrawing a cell never writes back to the model.
                valueChanged(slot);
            }
        });

        String level = levelText(slot.level());
        String side = sideText(slot.side());
        modeBox.getAccessibleContext().setAccessibleName(
                MetroBundle.message("threshold.editor.accessible.mode", level, side));
        field.getAccessibleContext().setAccessibleName(
                MetroBundle.message("threshold.editor.accessible.value", level, side));

        JBLabel percent = new JBLabel("%");
        percentLabels.add(percent);

        modes.put(slot, modeBox);
        fields.put(slot, field);

        JPanel cell = new JPanel(new FlowLayout(FlowLayout.LEFT, JBUI.scale(4), 0));
        cell.add(modeBox);
        cell.add(field);
        cell.add(percent);
        return cell;
    }

    /**
     * Binds the editor to a metric instance.
     *
     * @param editable whether the values may be modified
     */
    public void setMetricInstance(@Nullable MetricInstance instance, boolean editable) {
        // Rebinding rebuilds every cell from the instance's stored settings.
        this.instance = instance;
        this.editable = editable && instance != null;

        // Guarded so that setSelectedItem and setText do not trigger modeChanged or valueChanged.
        // The finally block clears the flag even if reading a threshold throws.
        updating = true;
        try {
            boolean ratio = instance != null && ThresholdInput.isRatio(instance.getMetric());
            percentLabels.forEach(label -> label.setVisible(ratio));

            for (Map.Entry<Slot, ComboBox<Mode>> entry : modes.entrySet()) {
                Slot slot = entry.getKey();
                ThresholdSetting setting = instance == null
                        ? ThresholdSetting.INHERIT
                        : instance.getThreshold(slot.side(), slot.level());
                entry.getValue().setSelectedItem(modeOf(setting));
                entry.getValue().setEnabled(this.editable);
                showValue(slot, setting);
                // Restores a remembered unparsable text, only if the cell is still CUSTOM, on top
                // of the model value that showValue just wrote. Example: typing "abc" in a custom
                // cell of instance A, binding B, then binding A again shows "abc" with the error
                // outline, while A still holds its last valid number.
                String invalid = instance == null || !(setting instanceof ThresholdSetting.Custom)
                        ? null
                        : invalidTexts.getOrDefault(instance, Map.of()).get(slot);
                if (invalid != null) {
                    fields.get(slot).setText(invalid);
                    fields.get(slot).putClientProperty(OUTLINE, OUTLINE_ERROR);
                }
            }
        } finally {
            updating = false;
        }

        // Run after the flag is cleared, since these only read state and do not touch the fields'
        // listeners.
        refreshIncoherence();
        preview.show(instance);
    }

    /** Redisplays the bound instance. */
    public void refresh() {
        // Re-reads the bound instance from the model, with the same editability.
        setMetricInstance(instance, editable);
    }

    private void modeChanged(Slot slot) {
        if (updating || instance == null) {
            return;
        }
        Mode selected = (Mode) modes.get(slot).getSelectedItem();
        // A null selection is treated as REFERENCE.
        Mode newMode = selected == null ? Mode.REFERENCE : selected;
        if (newMode == modeOf(instance.getThreshold(slot.side(), slot.level()))) {
            return;
        }
        ThresholdSetting setting = switch (newMode) {
            case REFERENCE -> ThresholdSetting.INHERIT;
            case CUSTOM -> {
                // Starts from the reference value, or 0 when there is none
                Double reference = referenceInUiUnits(slot);
                // The seed is the number the reference cell displayed, in percent for ratio
                // metrics, so switching to custom keeps the visible value.
                yield new ThresholdSetting.Custom(reference == null ? 0.0 : reference);
            }
            case OFF -> ThresholdSetting.OFF;
        };
        instance.setThreshold(slot.side(), slot.level(), setting);
        // The field is redrawn from the new setting, so any remembered invalid text for this cell
        // no longer applies.
        forgetInvalid(instance, slot);

        updating = true;
        try {
            // showValue calls setText, which would re-enter valueChanged without the flag.
            showValue(slot, setting);
        } finally {
            updating = false;
        }
        changed();
    }

    private void valueChanged(Slot slot) {
        // Only custom cells carry a typed value; reference and off cells are display-only.
        if (updating || instance == null || modes.get(slot).getSelectedItem() != Mode.CUSTOM) {
            return;
        }
        JBTextField field = fields.get(slot);
        Double value = ThresholdInput.parseAllowed(instance.getMetric(), field.getText());
        field.putClientProperty(OUTLINE, value == null ? OUTLINE_ERROR : null);
        if (value == null) {
            // Keeps the model's previous value and remembers the typed text
            invalidTexts.computeIfAbsent(instance, key -> new HashMap<>()).put(slot, field.getText());
            // Calls the host directly rather than changed(): the instance is not marked as
            // changed, and the preview and incoherence state stay those of the last valid value.
            onChange.run();
            return;
        }
        forgetInvalid(instance, slot);
        // A valid value clears the remembered text and becomes the new custom setting.
        instance.setThreshold(slot.side(), slot.level(), new ThresholdSetting.Custom(value));
        changed();
    }

    private void forgetInvalid(MetricInstance owner, Slot slot) {
        Map<Slot, String> texts = invalidTexts.get(owner);
        if (texts == null) {
            return;
        }
        texts.remove(slot);
        // Drops empty inner maps, so an instance key stays present only while it has at least one
        // bad text.
        if (texts.isEmpty()) {
            invalidTexts.remove(owner);
        }
    }

    /**
     * Forgets the invalid free-text values and the change marks of the given instances.
     */
    public void discardInvalidValues(@NotNull Collection<MetricInstance> metrics) {
        // Removal goes by identity, because both collections are identity-based.
        metrics.forEach(invalidTexts::remove);
        metrics.forEach(changedInstances::remove);
    }

    /**
     * Order matters: reference-mode cells are refreshed first, since a change to one threshold can
     * discard another cell's reference. The host is notified last, so it sees the updated form.
     */
    private void changed() {
        if (instance != null) {
            changedInstances.add(instance);
        }
        refreshInheritedValues();
        refreshIncoherence();
        preview.thresholdsChanged();
        onChange.run();
    }

    /**
     * Displays the value of a cell according to its mode.
     */
    private void showValue(Slot slot, ThresholdSetting setting) {
        JBTextField field = fields.get(slot);
        // The outline is cleared on every redraw; setMetricInstance adds it back afterwards for a
        // restored invalid text.
        field.putClientProperty(OUTLINE, null);
        if (setting instanceof ThresholdSetting.Custom custom) {
            field.setText(ThresholdInput.formatNumber(custom.value()));
            // Only custom cells follow editability; the other branch always disables the field.
            field.setEnabled(editable);
            field.setToolTipText(null);
            return;
        }

        Double reference = referenceInUiUnits(slot);
        // A reference counts as discarded only in reference mode and only when a reference exists.
        boolean discarded = setting instanceof ThresholdSetting.Inherit
                && reference != null && isReferenceDiscarded(slot);
        // Example: a reference-mode cell with reference 10 that is absent from the effective
        // limits shows NO_VALUE, with a tooltip quoting 10; an OFF cell shows empty text.
        field.setText(setting instanceof ThresholdSetting.Off || instance == null
                ? ""
                : reference == null || discarded
                ? NO_VALUE
                : ThresholdInput.formatNumber(reference));
        // Explains why a discarded reference value is not shown
        field.setToolTipText(discarded
                ? MetroBundle.message("threshold.editor.reference.discarded", ThresholdInput.formatNumber(reference))
                : null);
        field.setEnabled(false);
    }

    /**
     * Whether the reference threshold of this cell is missing from the
     * effective limits of the bound instance.
     */
    private boolean isReferenceDiscarded(Slot slot) {
        if (instance == null) {
            return false;
        }
        // True when no effective limit has both this cell's side and level.
        return ThresholdResolver.effectiveLimits(instance).stream()
                .noneMatch(limit -> limit.side() == slot.side() && limit.level() == slot.level());
    }

    /**
     * Refreshes the cells in reference mode, as their displayed value can
     * change when the other thresholds of this metric change.
     */
    private void refreshInheritedValues() {
        if (instance == null) {
            return;
        }
        updating = true;
        try {
            for (Map.Entry<Slot, ComboBox<Mode>> entry : modes.entrySet()) {
                // Picks reference cells from the combo selection rather than the model, and
                // redraws them as INHERIT.
                if (entry.getValue().getSelectedItem() == Mode.REFERENCE) {
                    showValue(entry.getKey(), ThresholdSetting.INHERIT);
                }
            }
        } finally {
            updating = false;
        }
    }

    /**
     * The reference threshold of the cell, in the unit shown to the user.
     */
    private @Nullable Double referenceInUiUnits(Slot slot) {
        if (instance == null) {
            return null;
        }
        Metric metric = instance.getMetric();
        // Null when the metric has no reference for this side and level; it is passed through
        // unchanged.
        Double reference = ThresholdResolver.referenceValue(metric, slot.side(), slot.level());
        if (reference == null || !ThresholdInput.isRatio(metric)) {
            return reference;
        }
        // Only ratio metrics are converted with toPercent, matching the "%" label shown beside
        // their fields.
        return ThresholdInput.toPercent(reference);
    }

    private void refreshIncoherence() {
        Incoherence problem = incoherenceOf(instance);
        // The label is hidden, with empty text, whenever the bound instance has no incoherence.
        incoherence.setText(problem == null ? "" : problem.message());
        incoherence.setVisible(problem != null);
    }

    private static @Nullable Incoherence incoherenceOf(@Nullable MetricInstance instance) {
        // An unbound or disabled instance is never reported as incoherent.
        return instance == null || !instance.isEnabled()
                ? null
                : ThresholdInput.incoherence(ThresholdResolver.effectiveLimits(instance));
    }

    private static Mode modeOf(ThresholdSetting setting) {
        return switch (setting) {
            case ThresholdSetting.Inherit ignored -> Mode.REFERENCE;
            case ThresholdSetting.Custom ignored -> Mode.CUSTOM;
            case ThresholdSetting.Off ignored -> Mode.OFF;
        };
    }

    /**
     * The validation error, or {@code null} if there is none.
     */
    public @Nullable ValidationInfo validateThresholds() {
        // Without profile names, problems in other instances are worded as belonging to another
        // metric.
        return validateThresholds(instance -> null);
    }

    /**
     * The validation error, or {@code null} if there is none.
     *
     * <p>Reports, in this order, an unparsable value of the bound instance, its
     * incoherence, an invalid value of another enabled instance and the
     * incoherence of another changed instance.</p>
     *
     * @param otherProfileName the profile name to report for another instance,
     *                         {@code null} to report it as another metric
     */
    public @Nullable ValidationInfo validateThresholds(@NotNull Function<MetricInstance, @Nullable String> otherProfileName) {
        for (Side side : Side.values()) {
            for (ThresholdLevel level : ThresholdLevel.values()) {
                Slot slot = new Slot(side, level);
                JBTextField field = fields.get(slot);
                // Checks only custom cells with enabled fields, so a read-only binding never
                // reports a parse error. The field text is checked, which catches a restored
                // invalid text too.
                if (modes.get(slot).getSelectedItem() != Mode.CUSTOM || !field.isEnabled() || instance == null) {
                    continue;
                }
                if (ThresholdInput.parseAllowed(instance.getMetric(), field.getText()) == null) {
                    String key = ThresholdInput.invalidKey(instance.getMetric(), field.getText());
                    // The first bad cell, in Side then level order, is reported and anchored on
                    // its field.
                    return new ValidationInfo(MetroBundle.message(key), field);
                }
            }
        }
        Incoherence problem = incoherenceOf(instance);
        if (problem != null) {
            return new ValidationInfo(problem.message(), this);
        }
        // The bound instance is skipped because its fields were checked above. When several
        // instances qualify, IdentityHashMap's iteration order decides which one is reported.
        for (Map.Entry<MetricInstance, Map<Slot, String>> entry : invalidTexts.entrySet()) {
            if (entry.getKey() == instance || !entry.getKey().isEnabled() || entry.getValue().isEmpty()) {
                continue;
            }
            String profileName = otherProfileName.apply(entry.getKey());
            String abbreviation = entry.getKey().getMetric().getAbbreviation();
            return new ValidationInfo(profileName == null
                    ? MetroBundle.message("threshold.invalid.other.metric", abbreviation)
                    : MetroBundle.message("threshold.invalid.other.profile", abbreviation, profileName), this);
        }
        // Only instances edited in this session are checked for incoherence, and an instance that
        // was only given unparsable text was never added here.
        for (MetricInstance edited : changedInstances) {
            if (edited == instance) {
                continue;
            }
            Incoherence found = incoherenceOf(edited);
            if (found == null) {
                continue;
            }
            String profileName = otherProfileName.apply(edited);
            String abbreviation = edited.getMetric().getAbbreviation();
            return new ValidationInfo(profileName == null
                    ? MetroBundle.message("threshold.incoherent.other.metric", abbreviation, found.message())
                    : MetroBundle.message("threshold.incoherent.other.profile", abbreviation, profileName, found.message()),
                    this);
        }
        return null;
    }

    @TestOnly
    ComboBox<Mode> modeBox(Side side, ThresholdLevel level) {
        // A new Slot finds the cell through record equality.
        return modes.get(new Slot(side, level));
    }

    @TestOnly
    JBTextField valueField(Side side, ThresholdLevel level) {
        return fields.get(new Slot(side, level));
    }

    @TestOnly
    ThresholdPreview preview() {
        return preview;
    }

    @TestOnly
    boolean isIncoherenceShown() {
        return incoherence.isVisible();
    }

    @TestOnly
    String incoherenceText() {
        return incoherence.getText();
    }

    @TestOnly
    boolean isPercentShown() {
        // All percent labels share one visibility, so the first one stands for every cell.
        return percentLabels.get(0).isVisible();
    }
}
