/*
 * Stand-in for the platform class com.intellij.openapi.ui.popup.Balloon, for running the plug-in
 * without the IDE. A small HTML message in a popup beside a point; it goes away after its fade-out
 * time or when clicked. Without a display the message is printed to stderr.
 */
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.ui.MessageType;
import com.intellij.ui.JBColor;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A message balloon. */
public final class Balloon {
  /** Where the balloon sits relative to its point. */
  public enum Position { below, above, atLeft, atRight }

  private final String html;
  private final MessageType type;
  private final HyperlinkListener listener;
  private final long fadeoutTime;
  private Popup popup;

  Balloon(@NotNull String html, @NotNull MessageType type, @Nullable HyperlinkListener listener, long fadeoutTime) {
    this.html = html;
    this.type = type;
    this.listener = listener;
    this.fadeoutTime = fadeoutTime;
  }

  /** Shows the balloon at {@code target}, on the given side of it. */
  public void show(@NotNull RelativePoint target, @NotNull Position position) {
    if (GraphicsEnvironment.isHeadless() || !target.getComponent().isShowing()) {
      System.err.println(type + ": " + html.replaceAll("<[^>]*>", ""));
      return;
    }
    JPanel panel = new JPanel(new BorderLayout(JBUI.scale(6), 0));
    panel.setBackground(type.getPopupBackground());
    panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(JBColor.border()),
        JBUI.Borders.empty(6, 8)));
    if (type.getDefaultIcon() != null) {
      panel.add(new JLabel(type.getDefaultIcon()), BorderLayout.WEST);
    }
    JEditorPane text = new JEditorPane("text/html", html);
    text.setEditable(false);
    text.setOpaque(false);
    text.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
    if (listener != null) {
      text.addHyperlinkListener(listener);
    }
    panel.add(text, BorderLayout.CENTER);
    MouseAdapter close = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        hide();
      }
    };
    panel.addMouseListener(close);
    text.addMouseListener(close);
    Dimension size = panel.getPreferredSize();
    Point at = target.getScreenPoint();
    int gap = JBUI.scale(4);
    switch (position) {
      case above -> at.translate(-size.width / 2, -size.height - gap);
      case below -> at.translate(-size.width / 2, gap);
      case atLeft -> at.translate(-size.width - gap, -size.height / 2);
      case atRight -> at.translate(gap, -size.height / 2);
    }
    popup = PopupFactory.getSharedInstance().getPopup(target.getComponent(), panel, at.x, at.y);
    popup.show();
    if (fadeoutTime > 0) {
      Timer timer = new Timer((int) fadeoutTime, e -> hide());
      timer.setRepeats(false);
      timer.start();
    }
  }

  public void hide() {
    if (popup != null) {
      popup.hide();
      popup = null;
    }
  }
}
