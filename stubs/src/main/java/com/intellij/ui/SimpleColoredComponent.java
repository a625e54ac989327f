/*
 * Stand-in for the platform class com.intellij.ui.SimpleColoredComponent, for running the plug-in
 * without the IDE. A component that paints an icon and a row of text fragments, each in its own
 * style and colours, aligned left, centre or right, inside its padding (ipad) and its own border.
 */
package com.intellij.ui;

import com.intellij.util.ui.GraphicsUtil;
import com.intellij.util.ui.JBUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An icon followed by coloured text fragments. */
public class SimpleColoredComponent extends JComponent {
  private static final Color SEARCH_MATCH = new JBColor(0xFFE168, 0x6E5F1F);
  private final List<String> texts = new ArrayList<>();
  private final List<SimpleTextAttributes> attributes = new ArrayList<>();
  private Icon icon;
  private boolean iconOnTheRight;
  private boolean iconOpaque = true;
  private boolean transparentIconBackground;
  private int textAlign = SwingConstants.LEFT;
  private final int iconTextGap = JBUI.scale(2);
  private final Insets ipad = JBUI.insets(1, 2);
  private Border myBorder;

  public SimpleColoredComponent() {
    setOpaque(true);
  }

  /** Appends a fragment in the regular style. */
  public final void append(@NotNull String text) {
    append(text, SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }

  public void append(@NotNull String text, @NotNull SimpleTextAttributes attributes) {
    texts.add(text);
    this.attributes.add(attributes);
    repaint();
  }

  /** Removes all fragments and the icon. */
  public void clear() {
    texts.clear();
    attributes.clear();
    icon = null;
    repaint();
  }

  public void setIcon(@Nullable Icon icon) {
    this.icon = icon;
    repaint();
  }

  /** Puts the icon after the text instead of before it. */
  public void setIconOnTheRight(boolean iconOnTheRight) {
    this.iconOnTheRight = iconOnTheRight;
  }

  /** Whether the icon's area is filled with the background too. */
  public void setIconOpaque(boolean iconOpaque) {
    this.iconOpaque = iconOpaque;
  }

  /** Whether the icon is painted without any background behind it. */
  public void setTransparentIconBackground(boolean transparentIconBackground) {
    this.transparentIconBackground = transparentIconBackground;
  }

  /** SwingConstants.LEFT, CENTER or RIGHT: where the icon and text sit in the width. */
  public void setTextAlign(int align) {
    this.textAlign = align;
  }

  public @NotNull Insets getIpad() {
    return ipad;
  }

  public int getIconTextGap() {
    return iconTextGap;
  }

  /** The border this component paints itself (kept apart from the Swing border and its insets). */
  public @Nullable Border getMyBorder() {
    return myBorder;
  }

  @Override
  public void setBorder(@Nullable Border border) {
    myBorder = border;
    repaint();
  }

  /** The text of all fragments. */
  @Override
  public String toString() {
    return String.join("", texts);
  }

  @Override
  public Dimension getPreferredSize() {
    if (isPreferredSizeSet()) {
      return super.getPreferredSize();
    }
    Insets borderInsets = borderInsets();
    Insets insets = getInsets();
    FontMetrics metrics = getFontMetrics(baseFont());
    int width = textWidth() + iconWidth();
    int height = Math.max(metrics.getHeight(), icon == null ? 0 : icon.getIconHeight());
    return new Dimension(width + ipad.left + ipad.right + insets.left + insets.right + borderInsets.left + borderInsets.right,
        height + ipad.top + ipad.bottom + insets.top + insets.bottom + borderInsets.top + borderInsets.bottom);
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    Graphics2D g = (Graphics2D) graphics.create();
    try {
      GraphicsUtil.setupAntialiasing(g);
      if (isOpaque()) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
      }
      Insets insets = getInsets();
      Insets borderInsets = borderInsets();
      int left = insets.left + borderInsets.left + ipad.left;
      int right = getWidth() - insets.right - borderInsets.right - ipad.right;
      int top = insets.top + borderInsets.top;
      int height = getHeight() - top - insets.bottom - borderInsets.bottom;
      int blockWidth = textWidth() + iconWidth();
      int x = switch (textAlign) {
        case SwingConstants.RIGHT, SwingConstants.TRAILING -> Math.max(left, right - blockWidth);
        case SwingConstants.CENTER -> Math.max(left, left + (right - left - blockWidth) / 2);
        default -> left;
      };
      if (icon != null && !iconOnTheRight) {
        paintIcon(g, x, top, height);
        x += iconWidth();
      }
      x = paintText(g, x, top, height);
      if (icon != null && iconOnTheRight) {
        paintIcon(g, textAlign == SwingConstants.LEFT ? Math.max(x + iconTextGap, right - icon.getIconWidth()) : x + iconTextGap,
            top, height);
      }
      if (myBorder != null) {
        myBorder.paintBorder(this, g, 0, 0, getWidth(), getHeight());
      }
    } finally {
      g.dispose();
    }
  }

  private void paintIcon(@NotNull Graphics2D g, int x, int top, int height) {
    int y = top + (height - icon.getIconHeight()) / 2;
    if (isOpaque() && iconOpaque && !transparentIconBackground) {
      g.setColor(getBackground());
      g.fillRect(x, top, icon.getIconWidth(), height);
    }
    icon.paintIcon(this, g, x, y);
  }

  private int paintText(@NotNull Graphics2D g, int x, int top, int height) {
    for (int i = 0; i < texts.size(); i++) {
      String text = texts.get(i);
      SimpleTextAttributes attribute = attributes.get(i);
      Font font = baseFont().deriveFont(attribute.getFontStyle());
      FontMetrics metrics = getFontMetrics(font);
      int width = metrics.stringWidth(text);
      int baseline = top + (height - metrics.getHeight()) / 2 + metrics.getAscent();
      // Search matches get a plain rectangle in one fixed colour in this stub, unlike the platform
      // class, which draws them as a rounded highlight.
      Color background = (attribute.getStyle() & SimpleTextAttributes.STYLE_SEARCH_MATCH) != 0
          ? SEARCH_MATCH : attribute.getBgColor();
      if (background != null) {
        g.setColor(background);
        g.fillRect(x, top, width, height);
      }
      Color foreground = attribute.getFgColor();
      g.setColor(foreground != null ? foreground : getForeground());
      g.setFont(font);
      g.drawString(text, x, baseline);
      if ((attribute.getStyle() & SimpleTextAttributes.STYLE_UNDERLINE) != 0) {
        g.drawLine(x, baseline + 1, x + width, baseline + 1);
      }
      if (attribute.getWaveColor() != null) {
        g.setColor(attribute.getWaveColor());
        for (int wx = x; wx < x + width; wx += 4) {
          g.drawLine(wx, baseline + 2, wx + 2, baseline + 3);
          g.drawLine(wx + 2, baseline + 3, wx + 4, baseline + 2);
        }
      }
      x += width;
    }
    return x;
  }

  private int textWidth() {
    int width = 0;
    for (int i = 0; i < texts.size(); i++) {
      width += getFontMetrics(baseFont().deriveFont(attributes.get(i).getFontStyle())).stringWidth(texts.get(i));
    }
    return width;
  }

  private int iconWidth() {
    return icon == null ? 0 : icon.getIconWidth() + (texts.isEmpty() ? 0 : iconTextGap);
  }

  private @NotNull Insets borderInsets() {
    return myBorder == null ? new Insets(0, 0, 0, 0) : myBorder.getBorderInsets(this);
  }

  private @NotNull Font baseFont() {
    Font font = getFont();
    return font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 12);
  }

  @Override
  public AccessibleContext getAccessibleContext() {
    if (accessibleContext == null) {
      accessibleContext = new AccessibleSimpleColoredComponent(this);
    }
    return accessibleContext;
  }

  /** Accessibility of the component: a label whose name is the text of the fragments. */
  protected static class AccessibleSimpleColoredComponent extends JComponent.AccessibleJComponent {
    private final SimpleColoredComponent component;

    protected AccessibleSimpleColoredComponent(@NotNull SimpleColoredComponent component) {
      component.super();
      this.component = component;
    }

    @Override
    public String getAccessibleName() {
      String name = super.getAccessibleName();
      return name != null ? name : component.toString();
    }

    @Override
    public AccessibleRole getAccessibleRole() {
      return AccessibleRole.LABEL;
    }
  }
}
