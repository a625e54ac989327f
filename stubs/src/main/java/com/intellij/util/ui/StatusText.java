/*
 * Stand-in for the platform class com.intellij.util.ui.StatusText, for running the plug-in without
 * the IDE. The text an empty component shows: lines of fragments, centred in the owner (or, in a
 * text field, as a grey hint where the text would start); fragments with a listener are links
 * that react to clicks and show the hand cursor.
 */
package com.intellij.util.ui;

import com.intellij.ui.SimpleTextAttributes;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The empty text of a component. */
public abstract class StatusText {
  private final List<List<Fragment>> lines = new ArrayList<>();
  private final JComponent owner;
  /** The owner's own cursor while the hand cursor is shown over a link, else null. */
  private Cursor ownerCursor;

  protected StatusText(@NotNull JComponent owner) {
    this.owner = owner;
    MouseAdapter mouse = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        Fragment link = linkAt(e.getPoint());
        if (link != null && e.getButton() == MouseEvent.BUTTON1) {
          link.listener.actionPerformed(new ActionEvent(owner, ActionEvent.ACTION_PERFORMED, link.text));
        }
      }

      @Override
      public void mouseMoved(MouseEvent e) {
        boolean overLink = linkAt(e.getPoint()) != null;
        if (overLink && ownerCursor == null) {
          ownerCursor = owner.getCursor();
          owner.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else if (!overLink && ownerCursor != null) {
          owner.setCursor(ownerCursor);
          ownerCursor = null;
        }
      }
    };
    owner.addMouseListener(mouse);
    owner.addMouseMotionListener(mouse);
  }

  /** Whether the owner is empty, so that this text is shown. */
  protected abstract boolean isStatusVisible();

  /** Replaces the whole text by one grey line. */
  public @NotNull StatusText setText(@NotNull String text) {
    lines.clear();
    List<Fragment> line = new ArrayList<>();
    line.add(new Fragment(text, SimpleTextAttributes.GRAYED_ATTRIBUTES, null));
    lines.add(line);
    owner.repaint();
    return this;
  }

  /** Adds a line holding {@code text}; a non-null {@code listener} makes it a link. */
  public @NotNull StatusText appendLine(@NotNull String text, @NotNull SimpleTextAttributes attributes,
                                        @Nullable ActionListener listener) {
    List<Fragment> line = new ArrayList<>();
    line.add(new Fragment(text, attributes, listener));
    lines.add(line);
    owner.repaint();
    return this;
  }

  /** Paints the lines centred in the visible part of {@code component}, when it is empty. */
  public void paint(@NotNull JComponent component, @NotNull Graphics g) {
    if (!isStatusVisible() || lines.isEmpty()) {
      return;
    }
    Rectangle area = component.getVisibleRect();
    FontMetrics metrics = component.getFontMetrics(component.getFont());
    int lineHeight = metrics.getHeight() + JBUI.scale(2);
    int y = area.y + (area.height - lineHeight * lines.size()) / 2;
    for (List<Fragment> line : lines) {
      int width = 0;
      for (Fragment fragment : line) {
        width += fragment.width(component);
      }
      paintLine(component, g, line, area.x + (area.width - width) / 2, y, lineHeight);
      y += lineHeight;
    }
  }

  /** Paints the first line as a hint where the text of the empty field would start. */
  public void paintHint(@NotNull JTextComponent field, @NotNull Graphics g) {
    if (!isStatusVisible() || lines.isEmpty()) {
      return;
    }
    Insets insets = field.getInsets();
    int height = field.getHeight() - insets.top - insets.bottom;
    paintLine(field, g, lines.get(0), insets.left + JBUI.scale(2), insets.top, height);
  }

  private void paintLine(@NotNull JComponent component, @NotNull Graphics graphics, @NotNull List<Fragment> line,
                         int x, int y, int height) {
    Graphics2D g = (Graphics2D) graphics.create();
    try {
      GraphicsUtil.setupAntialiasing(g);
      for (Fragment fragment : line) {
        Font font = component.getFont().deriveFont(fragment.attributes.getFontStyle());
        FontMetrics metrics = component.getFontMetrics(font);
        int width = metrics.stringWidth(fragment.text);
        int baseline = y + (height - metrics.getHeight()) / 2 + metrics.getAscent();
        Color color = fragment.attributes.getFgColor();
        g.setColor(color != null ? color : UIUtil.getContextHelpForeground());
        g.setFont(font);
        g.drawString(fragment.text, x, baseline);
        if ((fragment.attributes.getStyle() & SimpleTextAttributes.STYLE_UNDERLINE) != 0) {
          g.drawLine(x, baseline + 1, x + width, baseline + 1);
        }
        fragment.bounds = new Rectangle(x, y, width, height);
        x += width;
      }
    } finally {
      g.dispose();
    }
  }

  private @Nullable Fragment linkAt(@NotNull Point point) {
    if (!isStatusVisible()) {
      return null;
    }
    for (List<Fragment> line : lines) {
      for (Fragment fragment : line) {
        if (fragment.listener != null && fragment.bounds != null && fragment.bounds.contains(point)) {
          return fragment;
        }
      }
    }
    return null;
  }

  private static final class Fragment {
    final String text;
    final SimpleTextAttributes attributes;
    final ActionListener listener;
    Rectangle bounds;

    Fragment(@NotNull String text, @NotNull SimpleTextAttributes attributes, @Nullable ActionListener listener) {
      this.text = text;
      this.attributes = attributes;
      this.listener = listener;
    }

    int width(@NotNull JComponent component) {
      return component.getFontMetrics(component.getFont().deriveFont(attributes.getFontStyle())).stringWidth(text);
    }
  }
}
