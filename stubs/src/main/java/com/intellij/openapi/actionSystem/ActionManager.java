/*
 * Stand-in for the platform class com.intellij.openapi.actionSystem.ActionManager, for running the
 * plug-in without the IDE. Keeps the registered actions by id (the launcher registers those of
 * plugin.xml; the platform's copy action "$Copy", which copies through the focused component's
 * COPY_PROVIDER, is registered from the start), builds toolbars and popup menus from action groups
 * and runs an action for a component. With a display, a key press matching the shortcut of a
 * registered action runs that action in the data context of the focused component, when it is
 * enabled there (otherwise the key goes on to Swing as usual).
 */
package com.intellij.openapi.actionSystem;

import com.intellij.ide.CopyProvider;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.ActionMenus;
import standin.ComponentDataContext;

/** The registry of actions and the factory of their toolbars and menus. */
public final class ActionManager {
  private static final ActionManager INSTANCE = new ActionManager();
  private final Map<String, AnAction> actions = new LinkedHashMap<>();

  private ActionManager() {
    AnAction copy = new CopyAction();
    boolean mac = System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    copy.setShortcuts(KeyStroke.getKeyStroke(KeyEvent.VK_C, mac ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK));
    registerAction("$Copy", copy);
    if (!GraphicsEnvironment.isHeadless()) {
      KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this::dispatchShortcut);
    }
  }

  /** Runs the first registered action whose shortcut {@code e} is and that is enabled for the focused component. */
  private boolean dispatchShortcut(@NotNull KeyEvent e) {
    if (e.getID() != KeyEvent.KEY_PRESSED || e.isConsumed()) {
      return false;
    }
    KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(e);
    List<AnAction> candidates = new ArrayList<>();
    synchronized (this) {
      for (AnAction action : actions.values()) {
        if (Arrays.asList(action.getShortcuts()).contains(stroke)) {
          candidates.add(action);
        }
      }
    }
    for (AnAction action : candidates) {
      if (ActionMenus.perform(action, new ComponentDataContext(e.getComponent())) != null) {
        e.consume();
        return true;
      }
    }
    return false;
  }

  public static @NotNull ActionManager getInstance() {
    return INSTANCE;
  }

  /** The action registered under {@code id}, or null. */
  public synchronized @Nullable AnAction getAction(@NotNull String id) {
    return actions.get(id);
  }

  /** Registers {@code action} under {@code id}; an id can be registered once. */
  public synchronized void registerAction(@NotNull String id, @NotNull AnAction action) {
    if (actions.containsKey(id)) {
      throw new IllegalArgumentException("Action id '" + id + "' is already registered");
    }
    actions.put(id, action);
  }

  /** A toolbar of {@code group}'s actions, laid out in a row or (horizontal false) a column. */
  public @NotNull ActionToolbar createActionToolbar(@NotNull String place, @NotNull ActionGroup group, boolean horizontal) {
    return new ActionToolbar(group, horizontal);
  }

  /** A popup menu of {@code group}'s actions, updated each time it is shown. */
  public @NotNull ActionPopupMenu createActionPopupMenu(@NotNull String place, @NotNull ActionGroup group) {
    return new ActionPopupMenu(group);
  }

  /**
   * Updates {@code action} in the data context of {@code contextComponent} (else of the input
   * event's component, else of the focused component) and performs it when it is enabled; now
   * or, with {@code now} false, later on the UI thread.
   */
  public void tryToExecute(@NotNull AnAction action, @Nullable InputEvent inputEvent, @Nullable Component contextComponent,
                           @Nullable String place, boolean now) {
    Component component = contextComponent != null ? contextComponent : inputEvent != null ? inputEvent.getComponent() : null;
    Runnable run = () -> ActionMenus.perform(action, new ComponentDataContext(component));
    if (now && EventQueue.isDispatchThread()) {
      run.run();
    } else {
      EventQueue.invokeLater(run);
    }
  }

  /** The platform's copy action: copies with the copy provider of the context. */
  private static final class CopyAction extends AnAction {
    CopyAction() {
      super("Copy");
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
      return ActionUpdateThread.EDT;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      CopyProvider provider = e.getData(PlatformDataKeys.COPY_PROVIDER);
      e.getPresentation().setEnabled(provider != null && provider.isCopyEnabled(e.getDataContext()));
      e.getPresentation().setVisible(provider == null || provider.isCopyVisible(e.getDataContext()));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      CopyProvider provider = e.getData(PlatformDataKeys.COPY_PROVIDER);
      if (provider != null && provider.isCopyEnabled(e.getDataContext())) {
        provider.performCopy(e.getDataContext());
      }
    }
  }
}
