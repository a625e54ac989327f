/*
 * Stand-in part of the IDE host, for running the plug-in without the IDE: the Settings dialog of
 * the IDE window. The registered configurables are listed by name on the left; a page's component
 * is created (createComponent, then reset) when the page is first shown. Apply is enabled while a
 * shown page isModified and applies the modified pages; OK applies them and closes; Cancel closes.
 * Closing calls disposeUIResources on every page that was shown.
 */
package standin;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The Settings dialog. */
final class SettingsDialog extends DialogWrapper {
  private final Map<String, Configurable> pages;
  private final List<Configurable> shown = new ArrayList<>();
  private final CardLayout cards = new CardLayout();
  private final JPanel cardPanel = new JPanel(cards);
  private final Action applyAction = new DialogWrapperAction("Apply") {
    @Override
    protected void doAction(ActionEvent e) {
      applyModified();
    }
  };
  private final Timer modifiedCheck = new Timer(300, e -> applyAction.setEnabled(shown.stream().anyMatch(Configurable::isModified)));

  /** A dialog of the pages, by display name in the order given. */
  SettingsDialog(@Nullable Project project, @NotNull Map<String, Configurable> pages) {
    super(project, true);
    this.pages = new LinkedHashMap<>(pages);
    setTitle("Settings");
    applyAction.setEnabled(false);
    init();
    Disposer.register(getDisposable(), () -> {
      modifiedCheck.stop();
      shown.forEach(Configurable::disposeUIResources);
    });
    modifiedCheck.start();
  }

  @Override
  protected @NotNull JComponent createCenterPanel() {
    JList<String> names = new JList<>(pages.keySet().toArray(new String[0]));
    names.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    names.addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting() && names.getSelectedValue() != null) {
        showPage(names.getSelectedValue());
      }
    });
    JScrollPane list = new JScrollPane(names);
    list.setPreferredSize(JBUI.size(180, 420));
    cardPanel.setBorder(JBUI.Borders.empty(0, 12, 0, 0));
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(list, BorderLayout.WEST);
    panel.add(cardPanel, BorderLayout.CENTER);
    if (!pages.isEmpty()) {
      names.setSelectedIndex(0);
    }
    return panel;
  }

  private void showPage(@NotNull String name) {
    Configurable page = pages.get(name);
    if (!shown.contains(page)) {
      JComponent component = page.createComponent();
      page.reset();
      shown.add(page);
      JPanel holder = new JPanel(new BorderLayout());
      if (component != null) {
        holder.add(component, BorderLayout.NORTH);
      }
      cardPanel.add(holder, name);
    }
    cards.show(cardPanel, name);
  }

  private void applyModified() {
    for (Configurable page : shown) {
      if (page.isModified()) {
        page.apply();
      }
    }
    applyAction.setEnabled(false);
  }

  @Override
  protected Action @NotNull [] createActions() {
    return new Action[] {getOKAction(), getCancelAction(), applyAction};
  }

  @Override
  protected void doOKAction() {
    applyModified();
    super.doOKAction();
  }
}
