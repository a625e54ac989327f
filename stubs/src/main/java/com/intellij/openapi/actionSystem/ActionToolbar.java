/*
 * Stand-in for the platform class com.intellij.openapi.actionSystem.ActionToolbar, for running the
 * plug-in without the IDE. A JToolBar of icon buttons for the group's actions (toggle buttons for
 * toggles, a menu button for popup groups, lines for separators). While it is showing it updates
 * every action twice a second and after each click, with the data context of its target component,
 * and shows the result: enabled, visible, pressed, icon and tooltip.
 */
package com.intellij.openapi.actionSystem;

import com.intellij.icons.AllIcons;
import com.intellij.util.ui.JBUI;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.ActionMenus;
import standin.ComponentDataContext;

/** A toolbar of actions. */
public final class ActionToolbar {
  private static final int UPDATE_MS = 500;
  private final ActionGroup group;
  private final JToolBar bar;
  private final Timer timer = new Timer(UPDATE_MS, e -> updateActions());
  private final List<AbstractButton> buttons = new ArrayList<>();
  private final List<AnAction> shown = new ArrayList<>();
  private JComponent target;

  ActionToolbar(@NotNull ActionGroup group, boolean horizontal) {
    this.group = group;
    bar = new JToolBar(horizontal ? SwingConstants.HORIZONTAL : SwingConstants.VERTICAL) {
      @Override
      public void addNotify() {
        super.addNotify();
        updateActions();
        timer.start();
      }

      @Override
      public void removeNotify() {
        timer.stop();
        super.removeNotify();
      }
    };
    bar.setFloatable(false);
    bar.setBorder(JBUI.Borders.empty(2));
    updateActions();
  }

  /** The component whose data context the actions see. */
  public void setTargetComponent(@Nullable JComponent component) {
    target = component;
  }

  public @NotNull JComponent getComponent() {
    return bar;
  }

  private @NotNull DataContext context() {
    return new ComponentDataContext(target != null ? target : bar);
  }

  /** Rebuilds the buttons when the actions changed, then shows each action's updated presentation. */
  private void updateActions() {
    List<AnAction> actions = new ArrayList<>();
    flatten(group, actions);
    if (!actions.equals(shown)) {
      rebuild(actions);
    }
    DataContext context = context();
    for (int i = 0; i < shown.size(); i++) {
      AbstractButton button = buttons.get(i);
      if (button == null) {
        continue;
      }
      Presentation presentation = ActionMenus.update(shown.get(i), context);
      button.setVisible(presentation.isVisible());
      button.setEnabled(presentation.isEnabled());
      button.setSelected(presentation.isSelected());
      if (presentation.getIcon() != null) {
        button.setIcon(presentation.getIcon());
        button.setText(null);
      } else if (!(shown.get(i) instanceof ActionGroup)) {
        button.setText(presentation.getText());
      }
      String text = presentation.getText();
      String description = presentation.getDescription();
      button.setToolTipText(description == null || description.equals(text) ? text
          : "<html><b>" + text + "</b><br>" + description + "</html>");
    }
  }

  private static void flatten(@NotNull ActionGroup group, @NotNull List<AnAction> into) {
    for (AnAction child : group.getChildren(null)) {
      if (child instanceof ActionGroup childGroup && !childGroup.isPopup()) {
        flatten(childGroup, into);
      } else {
        into.add(child);
      }
    }
  }

  private void rebuild(@NotNull List<AnAction> actions) {
    bar.removeAll();
    buttons.clear();
    shown.clear();
    for (AnAction action : actions) {
      shown.add(action);
      if (action instanceof Separator) {
        buttons.add(null);
        bar.addSeparator();
        continue;
      }
      AbstractButton button = action instanceof ToggleAction ? new JToggleButton() : new JButton();
      button.setFocusable(false);
      button.setMargin(JBUI.insets(2, 2));
      if (action instanceof ActionGroup popupGroup) {
        button.setIcon(popupGroup.getTemplatePresentation().getIcon() != null
            ? popupGroup.getTemplatePresentation().getIcon() : AllIcons.General.ArrowDown);
        button.addActionListener(e -> {
          JPopupMenu menu = new JPopupMenu();
          ActionMenus.fill(menu, popupGroup, this::context, true);
          menu.show(button, 0, button.getHeight());
        });
      } else {
        button.addActionListener(e -> {
          ActionMenus.perform(action, context());
          updateActions();
        });
      }
      buttons.add(button);
      bar.add(button);
    }
    bar.revalidate();
    bar.repaint();
  }
}
