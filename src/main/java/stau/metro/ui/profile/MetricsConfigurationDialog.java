/*
 * Lets the user pick a metrics profile, browse its metrics in a filterable tree, read their
 * descriptions and edit thresholds, and add, import, export or delete profiles. Every edit goes
 * through a ProfileEditSession. Metric toggles and threshold changes only mark the shown profile
 * as modified, and nothing is written until Apply or OK calls saveAll, which validates first and
 * then saves every modified profile; Cancel reverts the session instead. The combo box, tree,
 * description pane and threshold editor are built in createCenterPanel, which the DialogWrapper
 * init call runs, so every member that touches them assumes init has completed. Changes of tree or
 * combo selection all pass through showSelection and updateButtons, which keep the right pane and
 * the Apply and Delete buttons in step with the session.
 */
package stau.metro.ui.profile;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SearchTextField;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

import stau.metro.i18n.MetroBundle;
import stau.metro.profile.MetricInstance;
import stau.metro.profile.MetricsProfile;
import stau.metro.profile.MetricsProfileRepository;
import stau.metro.profile.ProfileTransfer;
import stau.metro.profile.ProjectProfiles;
import stau.metro.settings.StauMetroConfig;
import stau.metro.ui.help.DescriptionHyperlinkListener;
import stau.metro.ui.help.HelpPane;
import stau.metro.ui.thresholds.ThresholdEditorPanel;

/// The profile dialog: the metric tree on the left, description and threshold editing on the right.
public final class MetricsConfigurationDialog extends DialogWrapper {

    /**
     * Returned from getDimensionServiceKey so that DialogWrapper remembers the dialog's size and
     * position under this key.
     */
    @NonNls private static final String DIMENSION_KEY = "StauMetro.MetricsConfigurationDialog";
    /// The extension of imported and exported profile files.
    @NonNls private static final String PROFILE_EXTENSION = "xml";

    /// The current project, or `null`.
    @Nullable private final Project project;
    /**
     * The store the profiles are listed from, created in, duplicated into and deleted from.
     */
    private final MetricsProfileRepository repository;
    /**
     * Tracks which profiles were modified, created or deleted while the dialog is open; the dialog
     * also asks it for the saved version of a profile.
     */
    private final ProfileEditSession session;

    /**
     * The Apply button saves every modified profile without closing the dialog.
     */
    private final Action applyAction = new DialogWrapperAction(
            MetroBundle.message("ui.dialog.confirm-changes")) {
        @Override
        protected void doAction(ActionEvent event) {
            // The check matters for a direct actionPerformed call, as clickApply makes, so that
            // nothing is saved while updateButtons has the action disabled because the session has
            // no modifications.
            if (isEnabled()) {
                saveAll();
            }
        }
    };

    /**
     * The grouping choice lives in StauMetroConfig rather than in the dialog, so isSelected reads
     * it back from there on every toolbar update.
     */
    private final ToggleAction groupByAspect = new ToggleAction(
            MetroBundle.messagePointer("profile.tree.group.by.aspect"), AllIcons.Actions.GroupBy) {

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            return ActionUpdateThread.EDT;
        }

        @Override
        public boolean isSelected(@NotNull AnActionEvent event) {
            return StauMetroConfig.getInstance().isGroupMetricsByAspect();
        }

        @Override
        public void setSelected(@NotNull AnActionEvent event, boolean state) {
            StauMetroConfig.getInstance().setGroupMetricsByAspect(state);
            // Rebuilds with the current filter text and the selected instance, so regrouping keeps
            // both the user's search and the selected metric.
            tree.rebuild(filterText, selectedInstance());
        }
    };

    /**
     * These view fields stay null until createCenterPanel assigns them during init.
     */
    private ComboBox<MetricsProfile> profiles;
    private JButton delete;
    private MetricTree tree;
    private JEditorPane description;
    private ThresholdEditorPanel editor;
    /**
     * The last search text, kept so that a regrouping rebuild applies the same filter the user
     * typed.
     */
    private String filterText = "";

    public MetricsConfigurationDialog(Project project, MetricsProfileRepository repository) {
        // The false argument asks DialogWrapper not to let this dialog act as a parent.
        super(project, false);
        this.project = project;
        this.repository = repository;
        // The session has to exist before init runs, because createCenterPanel ends with
        // updateButtons, which queries it.
        session = new ProfileEditSession(repository, project);
        setTitle(MetroBundle.message("ui.profile.manage"));
        init();
    }

    /// The text for a failed profile save, naming the profile.
    public static String saveFailureMessage(String profileName, IOException cause) {
        // Falls back to the exception's toString when it has no message, so an IOException without
        // text still shows its class name.
        return MetroBundle.message("profile.save.failed", profileName,
                Objects.toString(cause.getMessage(), cause.toString()));
    }

    @Override
    protected void doOKAction() {
        // OK closes the dialog only when saveAll succeeds; failed validation or a failed write
        // keeps it open with the edits intact.
        if (saveAll()) {
            super.doOKAction();
        }
    }

    /// Reverts the unsaved modifications and drops invalid threshold values of the edited
    /// instances before closing.
    @Override
    public void doCancelAction() {
        // The instances are gathered before revert runs, taken from the profiles the session
        // reports as modified at that moment.
        var edited = new ArrayList<MetricInstance>();
        for (var profile : session.modifiedProfiles()) {
            edited.addAll(profile.getMetricInstances());
        }
        session.revert();
        editor.discardInvalidValues(edited);
        super.doCancelAction();
    }

    @Override
    public Action @NotNull [] createActions() {
        // Apply is placed after OK and Cancel.
        return new Action[] { getOKAction(), getCancelAction(), applyAction };
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // The combo starts on the repository's selected profile; its action listener is attached
        // further down, so this initial selection does not trigger profileChosen.
        profiles = new ComboBox<>(new DefaultComboBoxModel<>(repository.getProfiles(project)));
        profiles.setRenderer(new ProfileListCellRenderer());
        profiles.setSelectedItem(repository.getSelectedProfile(project));

        description = new JEditorPane();
        HelpPane.configure(description);
        description.addHyperlinkListener(new DescriptionHyperlinkListener());

        // The editor calls thresholdsEdited on each change, and getDisposable ties its lifetime to
        // this dialog.
        editor = new ThresholdEditorPanel(this::thresholdsEdited, null, getDisposable());

        // The tree reads its profile through shownProfile each time, so it follows the combo box
        // without holding its own copy.
        tree = new MetricTree(this::shownProfile, new MetricTree.ToggleListener() {
            @Override
            public void metricToggled(@NotNull MetricInstance instance) {
                edited();
                // The right pane is refreshed only when the toggled metric is the selected one,
                // since whether thresholds are editable depends on the instance being enabled.
                if (instance == selectedInstance()) {
                    showSelection();
                }
            }

            @Override
            public void groupToggled() {
                // A group toggle can change the enabled state of the selected metric, so the right
                // pane is always refreshed.
                edited();
                showSelection();
            }
        });
        tree.addTreeSelectionListener(event -> showSelection());

        // Attached only now, after the tree exists, because profileChosen rebinds the tree.
        profiles.addActionListener(event -> profileChosen());

        var splitter = new JBSplitter(false, 0.45f);
        splitter.setFirstComponent(treePanel());
        splitter.setSecondComponent(detailsPanel());

        var panel = new JPanel(new BorderLayout(0, JBUI.scale(8)));
        panel.add(profileRow(), BorderLayout.NORTH);
        panel.add(splitter, BorderLayout.CENTER);
        panel.setPreferredSize(JBUI.size(900, 600));

        // Selecting the first row fires the selection listener, so the right pane shows something
        // from the start; an empty tree leaves the pane as it is.
        if (tree.getRowCount() > 0) {
            tree.setSelectionRow(0);
        }
        // Sets the initial Apply and Delete state, before any edit has happened.
        updateButtons();
        return panel;
    }

    /// The profile picker with its add, delete and export buttons.
    private JComponent profileRow() {
        // removeMnemonic strips the mnemonic marker from the bundle text before it is shown.
        var label = new JBLabel(UIUtil.removeMnemonic(MetroBundle.message("ui.profile.picker-label")));
        label.setLabelFor(profiles);

        var add = new JButton(UIUtil.removeMnemonic(MetroBundle.message("ui.profile.add-button")));
        // The add button opens a popup menu anchored below itself instead of acting directly.
        add.addActionListener(event -> showAddMenu(add));

        delete = new JButton(UIUtil.removeMnemonic(MetroBundle.message("ui.profile.remove-button")));
        delete.addActionListener(event -> deleteShownProfile());

        var export = new JButton(UIUtil.removeMnemonic(MetroBundle.message("ui.profile.export-button")));
        export.setToolTipText(MetroBundle.message("ui.profile.export.hint"));
        export.addActionListener(event -> chooseFileAndExport());

        var buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, JBUI.scale(6), 0));
        buttons.add(add);
        buttons.add(delete);
        buttons.add(export);

        var row = new JPanel(new BorderLayout(JBUI.scale(6), 0));
        row.add(label, BorderLayout.WEST);
        row.add(profiles, BorderLayout.CENTER);
        row.add(buttons, BorderLayout.EAST);
        return row;
    }

    /// The search field, the tree toolbar and the metric list.
    private JComponent treePanel() {
        // Every change of the search text goes through applyFilter, so each keystroke rebuilds the
        // tree.
        var filter = new SearchTextField();
        filter.addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent event) {
                applyFilter(filter.getText());
            }
        });

        var group = new DefaultActionGroup();
        group.add(new TreeAction(MetroBundle.messagePointer("expand.all"), AllIcons.Actions.Expandall,
                () -> tree.expandGroups()));
        group.add(new TreeAction(MetroBundle.messagePointer("collapse.all"), AllIcons.Actions.Collapseall,
                () -> tree.collapseGroups()));
        group.add(groupByAspect);
        // Expand all, collapse all and the grouping toggle share one horizontal toolbar, whose
        // target is the tree so the actions get the tree's data context.
        var toolbar = ActionManager.getInstance().createActionToolbar("StauMetro.ProfileTree", group, true);
        toolbar.setTargetComponent(tree);

        var top = new JPanel(new BorderLayout(JBUI.scale(4), 0));
        top.add(filter, BorderLayout.CENTER);
        top.add(toolbar.getComponent(), BorderLayout.EAST);

        var panel = new JPanel(new BorderLayout(0, JBUI.scale(4)));
        panel.add(top, BorderLayout.NORTH);
        panel.add(ScrollPaneFactory.createScrollPane(tree), BorderLayout.CENTER);
        return panel;
    }

    private JComponent detailsPanel() {
        var panel = new JPanel(new BorderLayout(0, JBUI.scale(8)));
        panel.add(ScrollPaneFactory.createScrollPane(description), BorderLayout.CENTER);
        panel.add(editor, BorderLayout.SOUTH);
        return panel;
    }

    @Override
    protected @NonNls String getDimensionServiceKey() {
        return DIMENSION_KEY;
    }

    @Override
    protected @Nullable ValidationInfo doValidate() {
        // The lambda lets the editor ask the session whether an instance belongs to a profile
        // other than the shown one while it checks the thresholds.
        return editor.validateThresholds(instance ->
                session.otherOwnerOf(instance, shownProfile()));
    }

    private @Nullable MetricsProfile shownProfile() {
        // The combo model only ever receives MetricsProfile items, from the repository or from
        // added, so the cast holds; null means nothing is selected.
        return (MetricsProfile) profiles.getSelectedItem();
    }

    private @Nullable MetricInstance selectedInstance() {
        // Returns the instance only when the selected node wraps a MetricInstance; a selected
        // group or no selection yields null.
        var path = tree.getSelectionPath();
        if (path != null
                && path.getLastPathComponent() instanceof MetricTreeNode node
                && node.getUserObject() instanceof MetricInstance instance) {
            return instance;
        }
        return null;
    }

    /// Makes the shown profile the selected one and rebinds the tree to it.
    private void profileChosen() {
        // The repository's selected profile follows the combo, and with no profile shown it is
        // left unchanged; the tree then rebinds through its shownProfile supplier before the right
        // pane and buttons are refreshed.
        var profile = shownProfile();
        if (profile != null) {
            repository.setSelectedProfile(profile);
        }
        tree.rebindToProfile();
        showSelection();
        updateButtons();
    }

    private void showSelection() {
        var path = tree.getSelectionPath();
        var selected = path == null
                ? null
                : ((MetricTreeNode) path.getLastPathComponent()).getUserObject();
        if (selected instanceof MetricInstance instance) {
            HelpPane.loadDescription(instance.getMetric(), description);
            var profile = shownProfile();
            // Thresholds can be edited only for an enabled metric in a profile that is not
            // prebuilt; for example, a disabled metric in a user profile shows its thresholds
            // read-only.
            boolean editable = profile != null && !profile.isPrebuilt() && instance.isEnabled();
            editor.setMetricInstance(instance, editable);
        } else {
            if (selected instanceof MetricTreeGroup group) {
                showGroup(group);
            } else {
                HelpPane.clear(description);
            }
            // For a group or an empty selection the editor is cleared by passing a null instance.
            editor.setMetricInstance(null, false);
        }
    }

    /// Shows a group's label and the description of its aspect, if it has one.
    private void showGroup(MetricTreeGroup group) {
        // Without an aspect the paragraph stays empty and only the group label is shown.
        var selection = group.aspect();
        var description = selection != null && selection.aspect() != null
                ? selection.aspect().description()
                : "";
        // Both texts are escaped as XML, so a label containing < or & is shown as written instead
        // of being read as HTML.
        this.description.setText("<html><body><h2>" + StringUtil.escapeXmlEntities(group.label()) + "</h2>"
                + "<p>" + StringUtil.escapeXmlEntities(description) + "</p></body></html>");
        // Resetting the caret scrolls the pane back to the top for each newly shown group.
        this.description.setCaretPosition(0);
    }

    private void applyFilter(String text) {
        filterText = text;
        // Passing the selected instance lets the rebuild keep the user's selection when the filter
        // changes.
        tree.rebuild(filterText, selectedInstance());
    }

    /// Threshold edits only mark the shown profile - the files are written on apply or OK.
    private void thresholdsEdited() {
        // Marking is enough here, because saveAll writes all marked profiles at once.
        edited();
    }

    private void edited() {
        // Marks the profile shown in the combo box, which is the one the tree and editor are bound
        // to.
        session.markModified(shownProfile());
        updateButtons();
    }

    private void updateButtons() {
        // Apply is enabled exactly when the session has unsaved modifications; Delete is off for a
        // prebuilt profile and when no profile is shown.
        applyAction.setEnabled(session.hasModifications());
        var profile = shownProfile();
        delete.setEnabled(profile != null && !profile.isPrebuilt());
    }

    /// Writes every modified profile. Returns `false` when validation fails or a profile cannot be
    /// written; a write failure is reported to the user.
    private boolean saveAll() {
        // Validation is run again here, so that both Apply and OK refuse invalid thresholds before
        // any file is written.
        if (doValidate() != null) {
            return false;
        }
        var failure = session.saveModified();
        // Only one failure is reported, and session.applied is skipped, so the session keeps its
        // modification state after a failed save.
        if (failure != null) {
            Messages.showErrorDialog(project,
                    saveFailureMessage(failure.profile().getName(), failure.cause()),
                    MetroBundle.message("ui.profile.manage"));
            // The buttons are refreshed from whatever the session reports after the attempt.
            updateButtons();
            return false;
        }
        session.applied();
        updateButtons();
        return true;
    }

    /// The menu of the add button: an IDE section and, when project profiles are available, a
    /// project section.
    private void showAddMenu(Component invoker) {
        var menu = new DefaultActionGroup();
        // A null target stands for IDE storage, so the IDE section is always offered.
        addSection(menu, null, "ui.profile.add.section.ide");
        var target = projectTarget();
        if (target != null) {
            addSection(menu, target, "ui.profile.add.section.project");
        }
        ActionManager.getInstance().createActionPopupMenu("StauMetro.ProfileAdd", menu)
                .getComponent().show(invoker, 0, invoker.getHeight());
    }

    private void addSection(DefaultActionGroup menu, @Nullable Project target, @NonNls String titleKey) {
        // Each section carries the same three entries, duplicate, blank and import, all bound to
        // that section's storage target.
        menu.addSeparator(MetroBundle.message(titleKey));
        menu.add(DumbAwareAction.create(MetroBundle.message("ui.profile.add-duplicate"),
                event -> addProfile(true, target)));
        menu.add(DumbAwareAction.create(MetroBundle.message("ui.profile.add-blank"),
                event -> addProfile(false, target)));
        menu.add(DumbAwareAction.create(MetroBundle.message("ui.profile.import"),
                event -> chooseFileAndImport(target)));
    }

    /// The project as storage target, when project profiles are available for it.
    private @Nullable Project projectTarget() {
        // Returning null here makes callers fall back to IDE storage.
        return ProjectProfiles.isAvailable(project) ? project : null;
    }

    /// Copies the selected profile or creates an empty one in the given storage.
    private void addProfile(boolean copy, @Nullable Project target) {
        // The source is the repository's selected profile, which profileChosen keeps equal to the
        // combo; a copy with no source ends silently.
        var source = repository.getSelectedProfile(project);
        if (copy && source == null) {
            return;
        }
        var suggestion = copy ? source.getName() : MetroBundle.message("ui.profile.suggested-name");
        var name = askName(suggestion, target);
        if (name == null) {
            return;
        }
        try {
            // A copy is made from the saved version of the source, so its unsaved edits are not
            // carried over; IllegalArgumentException is shown just like a write failure.
            added(copy
                    ? repository.duplicateProfile(session.savedVersionOf(source), name, target)
                    : repository.createEmptyProfile(name, target));
        } catch (IOException | IllegalArgumentException exception) {
            Messages.showErrorDialog(project,
                    Objects.toString(exception.getMessage(), exception.toString()),
                    MetroBundle.message("ui.profile.create-failed-title"));
        }
    }

    /// Asks for the name of the new profile, suggesting a free one, and returns `null` when the
    /// user cancels.
    private @Nullable String askName(String suggestion, @Nullable Project target) {
        // The suggestion is first turned into a free name for the target storage, and the
        // validator checks the typed name against that same storage.
        return Messages.showInputDialog(project,
                MetroBundle.message("ui.profile.create-dialog-prompt"),
                MetroBundle.message("ui.profile.create-dialog-title"),
                Messages.getQuestionIcon(),
                repository.generateNewProfileName(suggestion, target),
                new ProfileNameValidator(repository, target));
    }

    private void added(MetricsProfile created) {
        // The session learns of the profile first; setSelectedItem then fires the combo's action
        // listener, so profileChosen makes the new profile selected and rebinds the tree.
        session.profileCreated(created);
        profiles.addItem(created);
        profiles.setSelectedItem(created);
    }

    /// Lets the user pick a profile file and imports it into the given storage.
    private void chooseFileAndImport(@Nullable Project target) {
        // Only a single file with the profile extension can be picked.
        var descriptor = FileChooserDescriptorFactory.singleFile()
                .withTitle(MetroBundle.message("ui.profile.import.title"))
                .withExtensionFilter(MetroBundle.message("ui.profile.files"), PROFILE_EXTENSION);
        var selected = FileChooser.chooseFile(descriptor, getContentPanel(), project, null);
        if (selected != null) {
            importProfile(selected.toNioPath(), target);
        }
    }

    /// Reads the given file, asks for a name and adds the profile as a copy; failures are reported.
    void importProfile(Path file, @Nullable Project target) {
        MetricsProfile imported;
        try {
            // A failed read is reported by its reason and ends the import, so nothing is added.
            imported = ProfileTransfer.read(file, repository);
        } catch (ProfileTransfer.ImportException exception) {
            Messages.showErrorDialog(project, importFailureMessage(file, exception),
                    MetroBundle.message("ui.profile.import.title"));
            return;
        }

        // The name stored in the file is the suggestion, and the profile is added as a duplicate
        // in the chosen storage.
        var name = askName(imported.getName(), target);
        if (name == null) {
            return;
        }
        try {
            added(repository.duplicateProfile(imported, name, target));
        } catch (IOException | IllegalArgumentException exception) {
            Messages.showErrorDialog(project,
                    Objects.toString(exception.getMessage(), exception.toString()),
                    MetroBundle.message("ui.profile.create-failed-title"));
        }
    }

    /// The text of a failed import, by the reason of the failure.
    static String importFailureMessage(Path file, ProfileTransfer.ImportException exception) {
        // String.valueOf keeps a path without a file name from throwing here.
        var name = String.valueOf(file.getFileName());
        // A switch expression over the enum must be exhaustive, so adding a reason does not
        // compile until a message is chosen for it.
        return switch (exception.reason()) {
            // With no cause, an empty string is passed as the detail.
            case UNREADABLE -> MetroBundle.message("profile.import.unreadable", name,
                    exception.getCause() == null ? "" : Objects.toString(exception.getCause().getMessage(),
                            exception.getCause().toString()));
            case NOT_A_PROFILE -> MetroBundle.message("profile.import.not-a-profile", name);
            case NEWER_FORMAT -> MetroBundle.message("profile.import.newer-format", name,
                    exception.version(), 1);
        };
    }

    /// Exports the saved version of the shown profile to a chosen file, adding the extension when
    /// it is missing.
    private void chooseFileAndExport() {
        // With no profile shown, nothing is exported.
        var profile = shownProfile();
        if (profile == null) {
            return;
        }
        var descriptor = new FileSaverDescriptor(MetroBundle.message("ui.profile.export.title"),
                MetroBundle.message("ui.profile.export.hint"), PROFILE_EXTENSION);
        // The save dialog suggests the profile name with the extension already appended.
        var target = FileChooserFactory.getInstance()
                .createSaveFileDialog(descriptor, getContentPanel())
                .save((Path) null, profile.getName() + ".xml");
        if (target == null) {
            return;
        }

        @NonNls String path = target.getFile().getAbsolutePath();
        // The extension is checked case-insensitively; for example, "rules" becomes "rules.xml"
        // while "rules.XML" is kept as typed.
        exportProfile(profile, Path.of(StringUtil.endsWithIgnoreCase(path, '.' + PROFILE_EXTENSION)
                ? path
                : path + '.' + PROFILE_EXTENSION));
    }

    void exportProfile(MetricsProfile profile, Path file) {
        try {
            // Exports the saved version, so unsaved edits of the shown profile are not in the
            // file.
            ProfileTransfer.export(session.savedVersionOf(profile), file);
        } catch (IOException exception) {
            Messages.showErrorDialog(project,
                    MetroBundle.message("profile.export.failed", profile.getName(),
                            Objects.toString(exception.getMessage(), exception.toString())),
                    MetroBundle.message("ui.profile.export.title"));
        }
    }

    private void deleteShownProfile() {
        var profile = shownProfile();
        // Prebuilt profiles cannot be deleted here, even though their Delete button is already
        // disabled.
        if (profile == null || profile.isPrebuilt()) {
            return;
        }
        if (Messages.showYesNoDialog(project,
                MetroBundle.message("profile.delete.confirm", profile.getName()),
                MetroBundle.message("profile.delete.title"), Messages.getQuestionIcon())
                        != Messages.YES) {
            return;
        }
        try {
            // The repository deletes first, so a failure leaves the session and combo box
            // unchanged.
            repository.deleteProfile(profile);
        } catch (IOException exception) {
            Messages.showErrorDialog(project,
                    MetroBundle.message("profile.delete.failed", profile.getName(),
                            Objects.toString(exception.getMessage(), exception.toString())),
                    MetroBundle.message("profile.delete.title"));
            return;
        }
        // The session and combo are updated only after the repository delete has succeeded.
        session.profileDeleted(profile);
        ((DefaultComboBoxModel<MetricsProfile>) profiles.getModel()).removeElement(profile);
    }

    @TestOnly
    JComboBox<MetricsProfile> profilesDropdown() {
        return profiles;
    }

    @TestOnly
    MetricTree metricsTree() {
        return tree;
    }

    @TestOnly
    JButton deleteButton() {
        return delete;
    }

    @TestOnly
    ThresholdEditorPanel thresholdEditor() {
        return editor;
    }

    @TestOnly
    ToggleAction groupByAspectAction() {
        return groupByAspect;
    }

    /// The panel that shows the description of the selected metric or group.
    @TestOnly
    JEditorPane descriptionPane() {
        return description;
    }

    /// Narrows the tree to the search text - the same path as typing into the search field.
    @TestOnly
    void filterTree(String text) {
        applyFilter(text);
    }

    @TestOnly
    void clickApply() {
        // Goes through actionPerformed like a real click, so the isEnabled check inside the action
        // applies.
        applyAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
    }

    @TestOnly
    void clickCopyProfile() {
        // A null target copies into IDE storage.
        addProfile(true, null);
    }

    @TestOnly
    void clickCopyProfileIntoProject() {
        // projectTarget may be null, and then the copy goes to IDE storage.
        addProfile(true, projectTarget());
    }

    @TestOnly
    void clickBlankProfileInProject() {
        addProfile(false, projectTarget());
    }

    @TestOnly
    boolean isApplyEnabled() {
        return applyAction.isEnabled();
    }

    /// A tree toolbar button that runs the given action.
    private static final class TreeAction extends DumbAwareAction {

        private final Runnable action;

        TreeAction(Supplier<String> text, Icon icon, Runnable action) {
            // The same text serves as both the action's label and its description.
            super(text, text, icon);
            this.action = action;
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            // The update runs on the EDT, since these actions drive the Swing tree directly.
            return ActionUpdateThread.EDT;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent event) {
            action.run();
        }
    }
}
