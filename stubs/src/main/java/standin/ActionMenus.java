/*
 * Stand-in part of the IDE host, for running the plug-in without the IDE: Swing menus built from
 * action groups. Each item is updated (with an event carrying the data context of the component
 * the menu belongs to) right before the menu shows; invisible items are left out, disabled ones
 * greyed. Separators become lines (titled ones a line and a header), popup groups submenus, other
 * groups are put in line, toggles check items. Choosing an item updates and performs its action;
 * a toggle whose presentation keeps the popup open leaves the menu open.
 */
package standin;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.KeepPopupOnPerform;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.actionSystem.ex.ActionUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.TextWithMnemonic;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Builds menus from action groups. */
public final class ActionMenus {
  private static final Logger LOG = Logger.getInstance(ActionMenus.class);

  private ActionMenus() {
  }

  /**
   * Replaces the items of {@code menu} (a JPopupMenu or JMenu) by the updated children of
   * {@code group}; {@code mnemonics} false leaves the items without mnemonics (for typing
   * into the menu).
   */
  public static void fill(@NotNull JComponent menu, @NotNull ActionGroup group, @NotNull Supplier<DataContext> context,
                          boolean mnemonics) {
    JComponent target = menu instanceof JMenu submenu ? submenu.getPopupMenu() : menu;
    target.removeAll();
    DataContext dataContext = context.get();
    List<Component> items = new ArrayList<>();
    addChildren(items, group, dataContext, context, mnemonics);
    // No separator at either end or twice in a row.
    boolean lastWasSeparator = true;
    List<Component> cleaned = new ArrayList<>();
    for (Component item : items) {
      boolean separator = item instanceof JPopupMenu.Separator;
      if (separator && lastWasSeparator) {
        continue;
      }
      cleaned.add(item);
      lastWasSeparator = separator;
    }
    if (!cleaned.isEmpty() && cleaned.getLast() instanceof JPopupMenu.Separator) {
      cleaned.removeLast();
    }
    cleaned.forEach(target::add);
    target.revalidate();
  }

  /** A menu titled by {@code group}'s text whose items are rebuilt each time it opens. */
  public static @NotNull JMenu menu(@NotNull ActionGroup group, @NotNull Supplier<DataContext> context,
                                    boolean mnemonics) {
    JMenu menu = new JMenu();
    Presentation presentation = update(group, context.get());
    applyText(menu, presentation, mnemonics);
    menu.setIcon(presentation.getIcon());
    menu.addMenuListener(new MenuListener() {
      @Override
      public void menuSelected(MenuEvent e) {
        fill(menu, group, context, mnemonics);
      }

      @Override
      public void menuDeselected(MenuEvent e) {
      }

      @Override
      public void menuCanceled(MenuEvent e) {
      }
    });
    return menu;
  }

  /** Updates {@code action} with a fresh event and returns the presentation it set; a failing update disables it. */
  public static @NotNull Presentation update(@NotNull AnAction action, @NotNull DataContext context) {
    AnActionEvent event = AnActionEvent.createEvent(action, context);
    if (!tryUpdate(action, event)) {
      event.getPresentation().setEnabled(false);
    }
    return event.getPresentation();
  }

  /**
   * Updates {@code action} and performs it when it is enabled and visible; returns the
   * presentation after the performance, or null when the action did not run.
   */
  public static @Nullable Presentation perform(@NotNull AnAction action, @NotNull DataContext context) {
    AnActionEvent event = AnActionEvent.createEvent(action, context);
    if (!tryUpdate(action, event) || !event.getPresentation().isEnabled() || !event.getPresentation().isVisible()) {
      return null;
    }
    ActionUtil.performAction(action, event);
    return event.getPresentation();
  }

  /** Runs the action's update; false (with a warning) when it fails. */
  private static boolean tryUpdate(@NotNull AnAction action, @NotNull AnActionEvent event) {
    try {
      ActionUtil.updateAction(action, event);
      return true;
    } catch (RuntimeException e) {
      LOG.warn("update of " + action + " failed", e);
      return false;
    }
  }

  /** Sets the text (and mnemonic) of {@code button} from {@code presentation}. */
  public static void applyText(@NotNull AbstractButton button, @NotNull Presentation presentation, boolean mnemonics) {
    TextWithMnemonic text = mnemonics ? presentation.getTextWithMnemonic() : null;
    if (text != null) {
      button.setText(text.getText());
      if (text.hasMnemonic()) {
        button.setMnemonic(text.getMnemonicChar());
        button.setDisplayedMnemonicIndex(text.getMnemonicIndex());
      }
    } else {
      button.setText(presentation.getText());
    }
  }

  private static void addChildren(@NotNull List<Component> items, @NotNull ActionGroup group,
                                  @NotNull DataContext dataContext, @NotNull Supplier<DataContext> context,
                                  boolean mnemonics) {
    for (AnAction child : group.getChildren(null)) {
      if (child instanceof Separator separator) {
        items.add(new JPopupMenu.Separator());
        if (separator.getText() != null) {
          JLabel title = new JLabel(separator.getText());
          title.setFont(title.getFont().deriveFont(Font.BOLD));
          title.setForeground(UIUtil.getContextHelpForeground());
          title.setBorder(JBUI.Borders.empty(2, 8));
          items.add(title);
        }
        continue;
      }
      Presentation presentation = update(child, dataContext);
      if (!presentation.isVisible()) {
        continue;
      }
      if (child instanceof ActionGroup childGroup) {
        if (childGroup.isPopup()) {
          items.add(menu(childGroup, context, mnemonics));
        } else {
          addChildren(items, childGroup, dataContext, context, mnemonics);
        }
        continue;
      }
      items.add(item(child, presentation, context, mnemonics));
    }
  }

  private static @NotNull JMenuItem item(@NotNull AnAction action, @NotNull Presentation presentation,
                                         @NotNull Supplier<DataContext> context, boolean mnemonics) {
    boolean keepOpen = presentation.getKeepPopupOnPerform() == KeepPopupOnPerform.Always;
    JMenuItem item;
    if (action instanceof ToggleAction) {
      item = new JCheckBoxMenuItem() {
        @Override
        protected void processMouseEvent(MouseEvent e) {
          // Clicking directly (not through the menu's UI) runs the item without closing the menu.
          if (keepOpen && e.getID() == MouseEvent.MOUSE_RELEASED && contains(e.getPoint())) {
            doClick(0);
            return;
          }
          super.processMouseEvent(e);
        }
      };
      item.setSelected(presentation.isSelected());
    } else {
      item = new JMenuItem();
      item.setIcon(presentation.getIcon());
    }
    applyText(item, presentation, mnemonics);
    item.setEnabled(presentation.isEnabled());
    item.setToolTipText(presentation.getDescription());
    KeyStroke[] shortcuts = action.getShortcuts();
    if (shortcuts.length > 0) {
      item.setAccelerator(shortcuts[0]);
    }
    item.addActionListener(e -> {
      Presentation after = perform(action, context.get());
      if (after != null && action instanceof ToggleAction) {
        item.setSelected(update(action, context.get()).isSelected());
      }
    });
    return item;
  }
}
