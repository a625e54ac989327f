/*
 * Stand-in part of the lets-plot library, for running the plug-in without the IDE. The Swing
 * component behind SwingPlotPanel and ChartPlotPanel: draws a processed plot spec with Java2D at
 * the component's current size and shows the tooltip of the row under the mouse, on the theme's
 * tooltip colours. After dispose it draws nothing and shows no tooltips.
 */
package standin.plot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.ToolTipManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A Swing component drawing one plot spec. */
public class PlotView extends JComponent {
  private final PlotSpec spec;
  private @Nullable PlotPainter painter;

  /**
   * Reads the processed spec and trains its scales at once, so a bad spec fails here; what the
   * build reports (rows left out) goes to {@code messages} when there is any.
   */
  public PlotView(@NotNull Map<String, ?> processedSpec, @NotNull Consumer<List<String>> messages) {
    spec = PlotSpec.read(processedSpec);
    painter = new PlotPainter(spec);
    if (!painter.messages().isEmpty()) messages.accept(painter.messages());
    setOpaque(true);
    setPreferredSize(new Dimension(600, 400));
    setMinimumSize(new Dimension(100, 80));
    ToolTipManager.sharedInstance().registerComponent(this);
  }

  @Override
  protected void paintComponent(Graphics g) {
    PlotPainter current = painter;
    if (current == null || getWidth() <= 0 || getHeight() <= 0) return;
    Graphics2D graphics = (Graphics2D)g.create();
    try {
      current.paint(new PlotCanvas.Java2D(graphics), getWidth(), getHeight());
    }
    catch (IllegalArgumentException tooSmall) {
      // Too small for axes and legend: the parent's background shows until the view grows.
    }
    finally {
      graphics.dispose();
    }
  }

  @Override
  public @Nullable String getToolTipText(MouseEvent event) {
    PlotPainter current = painter;
    String tip = current == null ? null : current.tipAt(event.getX(), event.getY());
    if (tip == null) return null;
    String html = tip.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    return "<html>" + html + "</html>";
  }

  @Override
  public JToolTip createToolTip() {
    JToolTip tip = super.createToolTip();
    Map<String, ?> card = spec.element("tooltip");
    Object text = spec.element("tooltip_text").get("color");
    if (card.get("fill") != null) tip.setBackground(PlotSpec.color(card.get("fill")));
    if (text != null) tip.setForeground(PlotSpec.color(text));
    if (card.get("color") != null) {
      Color border = PlotSpec.color(card.get("color"));
      tip.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(border),
                                                       BorderFactory.createEmptyBorder(3, 5, 3, 5)));
    }
    return tip;
  }

  /** Stops drawing and showing tooltips; the painter is let go. */
  public void dispose() {
    painter = null;
    ToolTipManager.sharedInstance().unregisterComponent(this);
    repaint();
  }
}
