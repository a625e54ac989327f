/*
 * Stand-in for the platform class com.intellij.ui.AnimatedIcon, for running the plug-in without the
 * IDE. Default is the busy spinner: eight spokes whose brightness turns with the clock; each paint
 * asks the component to repaint a little later, so the spinner keeps turning while it is shown.
 */
package com.intellij.ui;

import com.intellij.util.ui.JBUI;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.Timer;

/** An icon that animates by repainting its component. */
public class AnimatedIcon implements Icon {
  private static final int FRAMES = 8;
  private static final int DELAY_MS = 125;

  /** The busy spinner. */
  public static class Default extends AnimatedIcon {
  }

  @Override
  public void paintIcon(Component c, Graphics graphics, int x, int y) {
    int frame = (int) (System.currentTimeMillis() / DELAY_MS % FRAMES);
    Graphics2D g = (Graphics2D) graphics.create();
    try {
      int size = getIconWidth();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setStroke(new BasicStroke(size / 9f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      double centreX = x + size / 2.0;
      double centreY = y + size / 2.0;
      for (int i = 0; i < FRAMES; i++) {
        double angle = 2 * Math.PI * i / FRAMES;
        int age = (frame - i + FRAMES) % FRAMES;
        g.setColor(new Color(0x80, 0x80, 0x80, 255 - age * 28));
        g.drawLine((int) Math.round(centreX + size * 0.22 * Math.cos(angle)), (int) Math.round(centreY + size * 0.22 * Math.sin(angle)),
            (int) Math.round(centreX + size * 0.45 * Math.cos(angle)), (int) Math.round(centreY + size * 0.45 * Math.sin(angle)));
      }
    } finally {
      g.dispose();
    }
    if (c != null && c.isShowing()) {
      Timer timer = new Timer(DELAY_MS, event -> c.repaint());
      timer.setRepeats(false);
      timer.start();
    }
  }

  @Override
  public int getIconWidth() {
    return JBUI.scale(16);
  }

  @Override
  public int getIconHeight() {
    return JBUI.scale(16);
  }
}
