/*
 * Stand-in for the platform class com.intellij.openapi.ui.DialogWrapper, for running the plug-in
 * without the IDE. A dialog built on JDialog: init lays out the center panel with the buttons of
 * createLeftSideActions (left) and createActions (right, OK as default button, Escape cancels).
 * OK first runs doValidate: an error is shown under the content (and re-checked while it stays)
 * and the dialog stays open. show blocks for modal dialogs; close sets the exit code, hides the
 * window and disposes getDisposable(). Sizes are remembered per dimension key for the session; a
 * shown dialog grows taller when its content comes to need more height.
 * Nothing is created on screen before show, so a dialog can be built and initialised headless.
 * While standin.UserAnswers has an answer, show lets it fill the dialog and press OK or Cancel.
 */
package com.intellij.openapi.ui;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.UiDataProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.UserAnswers;

/** A dialog with OK and Cancel buttons. */
public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;
  private static final Map<String, Rectangle> BOUNDS = new ConcurrentHashMap<>();

  /** How a dialog blocks the rest of the IDE. */
  public enum IdeModalityType { IDE, PROJECT, MODELESS }

  private final Project project;
  private final IdeModalityType modality;
  private final Disposable disposable = Disposer.newDisposable("DialogWrapper");
  private final Action okAction = new DialogWrapperAction("OK") {
    @Override
    protected void doAction(ActionEvent e) {
      ValidationInfo error = doValidate();
      showError(error);
      if (error == null) {
        doOKAction();
      } else if (error.component != null) {
        error.component.requestFocusInWindow();
      }
    }
  };
  private final Action cancelAction = new DialogWrapperAction("Cancel") {
    @Override
    protected void doAction(ActionEvent e) {
      doCancelAction();
    }
  };
  private final JLabel errorLabel = new JLabel(AllIcons.General.Error);
  private final Timer revalidation = new Timer(300, e -> showError(doValidate()));
  private final JPanel contentPanel = new RootPanel();
  private String title = "";
  private JDialog dialog;
  private JButton okButton;
  private int exitCode = CANCEL_EXIT_CODE;
  private boolean closed;

  protected DialogWrapper(@Nullable Project project, boolean canBeParent) {
    this(project, canBeParent, IdeModalityType.IDE);
  }

  protected DialogWrapper(@Nullable Project project, boolean canBeParent, @NotNull IdeModalityType modality) {
    this.project = project;
    this.modality = modality;
    errorLabel.setForeground(new JBColor(0xC7222D, 0xFF5261));
    errorLabel.setVisible(false);
    errorLabel.setBorder(JBUI.Borders.empty(6, 0, 0, 0));
  }

  /** Builds the content: the center panel, the error line and the buttons. */
  protected void init() {
    JComponent center = createCenterPanel();
    if (center != null) {
      contentPanel.add(center, BorderLayout.CENTER);
    }
    JPanel south = new JPanel(new BorderLayout());
    south.add(errorLabel, BorderLayout.NORTH);
    south.add(buttons(createLeftSideActions(), FlowLayout.LEFT), BorderLayout.WEST);
    south.add(buttons(createActions(), FlowLayout.RIGHT), BorderLayout.EAST);
    contentPanel.add(south, BorderLayout.SOUTH);
    contentPanel.setBorder(JBUI.Borders.empty(10, 12, 6, 12));
  }

  private @NotNull JPanel buttons(Action @NotNull [] actions, int align) {
    JPanel panel = new JPanel(new FlowLayout(align, JBUI.scale(6), JBUI.scale(6)));
    for (Action action : actions) {
      JButton button = new JButton(action);
      if (action == okAction) {
        okButton = button;
      }
      panel.add(button);
    }
    return panel;
  }

  /** The dialog's main content, or null. */
  protected abstract @Nullable JComponent createCenterPanel();

  /** The buttons on the right, in order. */
  protected Action @NotNull [] createActions() {
    return new Action[] {getOKAction(), getCancelAction()};
  }

  /** The buttons on the left, in order. */
  protected Action @NotNull [] createLeftSideActions() {
    return new Action[0];
  }

  /** The key under which the dialog's size and position are remembered, or null for none. */
  protected @Nullable String getDimensionServiceKey() {
    return null;
  }

  /** The error that keeps OK from closing the dialog, or null when the input is valid. */
  protected @Nullable ValidationInfo doValidate() {
    return null;
  }

  /** The component that gets the focus when the dialog opens, or null. */
  public @Nullable JComponent getPreferredFocusedComponent() {
    return null;
  }

  /** Closes the dialog with OK (after a successful validation). */
  protected void doOKAction() {
    if (okAction.isEnabled()) {
      close(OK_EXIT_CODE);
    }
  }

  /** Closes the dialog with Cancel (the Cancel button, Escape or closing the window). */
  public void doCancelAction() {
    close(CANCEL_EXIT_CODE);
  }

  public void setTitle(@Nullable String title) {
    this.title = title == null ? "" : title;
    if (dialog != null) {
      dialog.setTitle(this.title);
    }
  }

  public void setOKButtonText(@NotNull String text) {
    okAction.putValue(Action.NAME, text);
  }

  protected @NotNull Action getOKAction() {
    return okAction;
  }

  protected @NotNull Action getCancelAction() {
    return cancelAction;
  }

  /** Disposed when the dialog closes. */
  public @NotNull Disposable getDisposable() {
    return disposable;
  }

  /** The panel holding the dialog's content and buttons. */
  public @NotNull JComponent getContentPanel() {
    return contentPanel;
  }

  /** Shows the dialog; a modal one returns when it has been closed. */
  public void show() {
    if (closed) {
      throw new IllegalStateException("The dialog was closed");
    }
    UserAnswers.Answer answer = UserAnswers.getAnswer();
    if (answer != null) {
      if (answer.answer(this)) {
        okAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
      } else {
        doCancelAction();
      }
      return;
    }
    Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    dialog = new JDialog(owner, title, modality == IdeModalityType.MODELESS
        ? Dialog.ModalityType.MODELESS : Dialog.ModalityType.APPLICATION_MODAL);
    dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    dialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        doCancelAction();
      }
    });
    dialog.setContentPane(contentPanel);
    contentPanel.registerKeyboardAction(e -> doCancelAction(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    if (okButton != null) {
      dialog.getRootPane().setDefaultButton(okButton);
    }
    dialog.pack();
    String key = getDimensionServiceKey();
    Rectangle bounds = key == null ? null : BOUNDS.get(key);
    if (bounds != null) {
      dialog.setBounds(bounds);
    } else {
      dialog.setLocationRelativeTo(owner);
    }
    JComponent focused = getPreferredFocusedComponent();
    if (focused != null) {
      dialog.addWindowListener(new WindowAdapter() {
        @Override
        public void windowOpened(WindowEvent e) {
          focused.requestFocusInWindow();
        }
      });
    }
    dialog.setVisible(true);
  }

  /** Shows the dialog and tells whether it was closed with OK. */
  public boolean showAndGet() {
    show();
    return isOK();
  }

  /** Closes the dialog with {@code exitCode} and disposes it. */
  public void close(int exitCode) {
    if (closed) {
      return;
    }
    closed = true;
    this.exitCode = exitCode;
    revalidation.stop();
    if (dialog != null) {
      String key = getDimensionServiceKey();
      if (key != null) {
        BOUNDS.put(key, dialog.getBounds());
      }
      dialog.setVisible(false);
      dialog.dispose();
    }
    Disposer.dispose(disposable);
  }

  public boolean isOK() {
    return exitCode == OK_EXIT_CODE;
  }

  private void showError(@Nullable ValidationInfo error) {
    errorLabel.setText(error == null ? "" : error.message);
    if (errorLabel.isVisible() != (error != null)) {
      errorLabel.setVisible(error != null);
      if (dialog != null) {
        Dimension size = dialog.getSize();
        Dimension preferred = dialog.getPreferredSize();
        dialog.setSize(Math.max(size.width, preferred.width), Math.max(size.height, preferred.height));
        contentPanel.revalidate();
      }
    }
    if (error != null) {
      revalidation.start();
    } else {
      revalidation.stop();
    }
  }

  /** An action of a dialog button. */
  protected abstract class DialogWrapperAction extends AbstractAction {
    protected DialogWrapperAction(@NotNull String name) {
      super(name);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      doAction(e);
    }

    /** What the button does. */
    protected abstract void doAction(ActionEvent e);
  }

  /** The content panel; it gives the dialog's project to the actions in it. */
  private final class RootPanel extends JPanel implements UiDataProvider {
    RootPanel() {
      super(new BorderLayout());
    }

    @Override
    public void doLayout() {
      super.doLayout();
      // A shown dialog grows when its content comes to need more height than it has (a panel
      // showing a longer text), as it grows for a validation error.
      if (dialog != null && dialog.isShowing() && getPreferredSize().height > getHeight()) {
        SwingUtilities.invokeLater(() -> {
          if (dialog != null) {
            dialog.setSize(dialog.getWidth(), Math.max(dialog.getHeight(), dialog.getPreferredSize().height));
          }
        });
      }
    }

    @Override
    public void uiDataSnapshot(@NotNull DataSink sink) {
      sink.set(CommonDataKeys.PROJECT, project);
    }
  }
}
