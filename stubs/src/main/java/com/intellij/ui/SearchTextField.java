/*
 * Stand-in for the platform class com.intellij.ui.SearchTextField, for running the plug-in without
 * the IDE. A text field with a search glyph, a clear button shown while there is text and, when
 * history is enabled, a list of earlier searches (kept on Enter) offered with the Down key.
 */
package com.intellij.ui;

import com.intellij.icons.AllIcons;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;

/** A search field. */
public class SearchTextField extends JPanel {
  private static final int HISTORY_SIZE = 10;
  private final JBTextField editor = new JBTextField();
  private final JLabel clear = new JLabel(AllIcons.Actions.Cancel);
  private final List<String> history = new ArrayList<>();

  public SearchTextField() {
    this(true);
  }

  public SearchTextField(boolean historyEnabled) {
    super(new BorderLayout());
    JLabel glass = new JLabel(AllIcons.General.Filter);
    glass.setBorder(JBUI.Borders.empty(0, 2));
    add(glass, BorderLayout.WEST);
    add(editor, BorderLayout.CENTER);
    add(clear, BorderLayout.EAST);
    clear.setBorder(JBUI.Borders.empty(0, 2));
    clear.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    clear.setVisible(false);
    clear.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        setText("");
        editor.requestFocusInWindow();
      }
    });
    addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        clear.setVisible(editor.getDocument().getLength() > 0);
      }
    });
    if (historyEnabled) {
      editor.addKeyListener(new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
          if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            remember(editor.getText());
          } else if (e.getKeyCode() == KeyEvent.VK_DOWN && !history.isEmpty()) {
            showHistory();
          }
        }
      });
    }
  }

  /** The inner text field. */
  public @NotNull JBTextField getTextEditor() {
    return editor;
  }

  public void addDocumentListener(@NotNull DocumentListener listener) {
    editor.getDocument().addDocumentListener(listener);
  }

  public @NotNull String getText() {
    return editor.getText();
  }

  /** Replaces the text; the document listeners hear of it. */
  public void setText(@NotNull String text) {
    editor.setText(text);
  }

  private void remember(@NotNull String text) {
    if (text.isBlank()) {
      return;
    }
    history.remove(text);
    history.addFirst(text);
    if (history.size() > HISTORY_SIZE) {
      history.removeLast();
    }
  }

  private void showHistory() {
    JPopupMenu menu = new JPopupMenu();
    for (String text : history) {
      JMenuItem item = new JMenuItem(text);
      item.addActionListener(e -> setText(text));
      menu.add(item);
    }
    menu.show(editor, 0, editor.getHeight());
  }
}
