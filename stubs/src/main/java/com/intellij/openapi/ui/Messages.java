/*
 * Stand-in for the platform class com.intellij.openapi.ui.Messages, for running the plug-in without
 * the IDE. Message, yes/no and input dialogs over JOptionPane and DialogWrapper, shown over the
 * active window (or the given component). Without a display the message is printed to stderr and
 * the answer is "no" or "cancelled"; while standin.UserAnswers answers dialogs, messages are
 * printed too and the input dialog is answered by it.
 */
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.UserAnswers;

/** Standard message dialogs. */
public final class Messages {
  public static final int YES = 0;
  public static final int NO = 1;

  private Messages() {
  }

  public static @Nullable Icon getQuestionIcon() {
    return UIManager.getIcon("OptionPane.questionIcon");
  }

  public static void showErrorDialog(@Nullable Project project, @NotNull String message, @NotNull String title) {
    showErrorDialog(activeWindow(), message, title);
  }

  public static void showErrorDialog(@Nullable Component parent, @NotNull String message, @NotNull String title) {
    show(parent, message, title, JOptionPane.ERROR_MESSAGE);
  }

  public static void showInfoMessage(@Nullable Component parent, @NotNull String message, @NotNull String title) {
    show(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
  }

  /** Asks a question with Yes and No buttons; returns YES or NO. */
  public static int showYesNoDialog(@Nullable Project project, @NotNull String message, @NotNull String title,
                                    @Nullable Icon icon) {
    return showYesNoDialog(project, message, title, "Yes", "No", icon);
  }

  /** Asks a question with buttons labelled {@code yesText} and {@code noText}; returns YES or NO. */
  public static int showYesNoDialog(@Nullable Project project, @NotNull String message, @NotNull String title,
                                    @NotNull String yesText, @NotNull String noText, @Nullable Icon icon) {
    if (GraphicsEnvironment.isHeadless()) {
      System.err.println(title + ": " + message + " -> " + UIUtil.removeMnemonic(noText));
      return NO;
    }
    String yes = UIUtil.removeMnemonic(yesText);
    String no = UIUtil.removeMnemonic(noText);
    int answer = JOptionPane.showOptionDialog(activeWindow(), message, title, JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE, icon, new Object[] {yes, no}, yes);
    return answer == 0 ? YES : NO;
  }

  /**
   * Asks for a text, starting from {@code initialValue}; OK is enabled only while
   * {@code validator} accepts the text (its error text, if any, is shown). Returns the text,
   * or null when cancelled.
   */
  public static @Nullable String showInputDialog(@Nullable Project project, @NotNull String message, @NotNull String title,
                                                 @Nullable Icon icon, @Nullable String initialValue,
                                                 @Nullable InputValidator validator) {
    if (GraphicsEnvironment.isHeadless() && UserAnswers.getAnswer() == null) {
      System.err.println(title + ": " + message + " -> cancelled (no display)");
      return null;
    }
    InputDialog dialog = new InputDialog(project, message, title, icon, initialValue, validator);
    return dialog.showAndGet() ? dialog.field.getText() : null;
  }

  private static void show(@Nullable Component parent, @NotNull String message, @NotNull String title, int type) {
    if (GraphicsEnvironment.isHeadless() || UserAnswers.getAnswer() != null) {
      System.err.println(title + ": " + message);
      return;
    }
    JOptionPane.showMessageDialog(parent, message, title, type);
  }

  private static @Nullable Component activeWindow() {
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
  }

  /** The dialog of showInputDialog. */
  private static final class InputDialog extends DialogWrapper {
    private final JTextField field = new JTextField(30);
    private final JLabel error = new JLabel(" ");
    private final String message;
    private final Icon icon;
    private final InputValidator validator;

    InputDialog(@Nullable Project project, @NotNull String message, @NotNull String title, @Nullable Icon icon,
                @Nullable String initialValue, @Nullable InputValidator validator) {
      super(project, false);
      this.message = message;
      this.icon = icon;
      this.validator = validator;
      field.setText(initialValue == null ? "" : initialValue);
      field.selectAll();
      setTitle(title);
      init();
      check();
      field.getDocument().addDocumentListener(new DocumentAdapter() {
        @Override
        protected void textChanged(@NotNull DocumentEvent e) {
          check();
        }
      });
    }

    private void check() {
      String text = field.getText();
      getOKAction().setEnabled(validator == null || validator.checkInput(text));
      String errorText = validator instanceof InputValidatorEx ex ? ex.getErrorText(text) : null;
      error.setText(errorText == null ? " " : errorText);
    }

    @Override
    protected @NotNull JComponent createCenterPanel() {
      JPanel panel = new JPanel(new BorderLayout(JBUI.scale(8), JBUI.scale(4)));
      if (icon != null) {
        panel.add(new JLabel(icon), BorderLayout.WEST);
      }
      JPanel text = new JPanel(new BorderLayout(0, JBUI.scale(4)));
      text.add(new JLabel(message), BorderLayout.NORTH);
      text.add(field, BorderLayout.CENTER);
      error.setForeground(new JBColor(0xC7222D, 0xFF5261));
      text.add(error, BorderLayout.SOUTH);
      panel.add(text, BorderLayout.CENTER);
      return panel;
    }

    @Override
    public @NotNull JComponent getPreferredFocusedComponent() {
      return field;
    }

    @Override
    protected void doOKAction() {
      if (validator == null || validator.canClose(field.getText())) {
        super.doOKAction();
      }
    }
  }
}
