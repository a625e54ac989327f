/*
 * Stand-in for the platform class com.intellij.analysis.BaseAnalysisActionDialog, for running the
 * plug-in without the IDE. The scope dialog of a BaseAnalysisAction: radio choices for the whole
 * project, a module (chosen in a combo of the project's modules), and the directory and the file
 * of a file when the action has one; the action's additional settings panel below. getScope
 * builds the AnalysisScope of the chosen entry.
 */
package com.intellij.analysis;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.util.ui.JBUI;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.function.Function;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The dialog choosing the scope of an analysis. */
public class BaseAnalysisActionDialog extends DialogWrapper {
  private final Project project;
  private final @Nullable PsiFile file;
  private final @Nullable PsiDirectory directory;
  private final JBRadioButton projectButton;
  private final JBRadioButton moduleButton = new JBRadioButton("Module:", false);
  private final JBRadioButton directoryButton;
  private final JBRadioButton fileButton;
  private final ComboBox<Module> modules;
  private final @Nullable JComponent additionalSettings;

  /**
   * A dialog titled {@code title} whose whole-project choice is labelled {@code analysisNoun};
   * {@code file} adds its directory and itself as choices; {@code additionalSettings} makes the
   * panel shown below the choices.
   */
  public BaseAnalysisActionDialog(@NotNull String title, @NotNull String analysisNoun, @NotNull Project project,
                                  @Nullable PsiFile file,
                                  @NotNull Function<BaseAnalysisActionDialog, JComponent> additionalSettings) {
    super(project, true);
    this.project = project;
    this.file = file;
    directory = file == null ? null : ReadAction.compute(file::getContainingDirectory);
    projectButton = new JBRadioButton(analysisNoun, true);
    directoryButton = new JBRadioButton(directory == null ? "" : "Directory " + relative(directory.getVirtualFile()), false);
    fileButton = new JBRadioButton(file == null ? "" : "File " + relative(file.getVirtualFile()), false);
    modules = new ComboBox<>(ModuleManager.getInstance(project).getModules());
    modules.setRenderer(new SimpleListCellRenderer<>() {
      @Override
      public void customize(@NotNull JList<? extends Module> list, Module module, int index, boolean selected,
                            boolean hasFocus) {
        setText(module == null ? "" : module.getName());
      }
    });
    modules.addActionListener(e -> moduleButton.setSelected(true));
    setTitle(title);
    this.additionalSettings = additionalSettings.apply(this);
    init();
  }

  @Override
  protected @NotNull JComponent createCenterPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = GridBagConstraints.RELATIVE;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1;
    ButtonGroup group = new ButtonGroup();
    panel.add(projectButton, c);
    group.add(projectButton);
    if (modules.getItemCount() > 0) {
      JPanel moduleRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      moduleRow.add(moduleButton);
      moduleRow.add(modules);
      panel.add(moduleRow, c);
      group.add(moduleButton);
    }
    if (directory != null) {
      panel.add(directoryButton, c);
      group.add(directoryButton);
    }
    if (file != null) {
      panel.add(fileButton, c);
      group.add(fileButton);
    }
    if (additionalSettings != null) {
      c.insets = new Insets(JBUI.scale(12), 0, 0, 0);
      panel.add(additionalSettings, c);
    }
    return panel;
  }

  /** The scope of the chosen entry. */
  public @NotNull AnalysisScope getScope() {
    if (moduleButton.isSelected() && modules.getItem() != null) {
      return new AnalysisScope(modules.getItem());
    }
    if (directoryButton.isSelected() && directory != null) {
      return new AnalysisScope(directory);
    }
    if (fileButton.isSelected() && file != null) {
      return new AnalysisScope(file);
    }
    return new AnalysisScope(project);
  }

  private @NotNull String relative(@Nullable VirtualFile target) {
    String path = target == null ? "" : target.getPath();
    String base = project.getBasePath();
    return base != null && path.startsWith(base + "/") ? path.substring(base.length() + 1) : path;
  }
}
