/*
 * Paint draws the wrapped component first and then, only while text is non-null, washes it with a
 * translucent panel-coloured veil and centres the spinner and the text as one row. setText is the
 * only way the text changes; it also updates the accessible description and repaints, and null
 * removes the veil.
 */
package stau.metro.ui.results;

import com.intellij.ui.AnimatedIcon;
import com.intellij.util.ui.GraphicsUtil;
import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.AlphaComposite;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.plaf.LayerUI;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders a loading veil with a spinner and status text over the component while the text is set, and
 * keeps the accessible description in sync. Text updates just repaint.
 */
final class UpdatingLayer extends LayerUI<JComponent> {

	/**
	 * At 0.6 the panel background covers the component by 60 percent, leaving it faintly visible.
	 */
	private static final float VEIL_ALPHA = 0.6f;

	private final Icon spinner = new AnimatedIcon.Default();
	private @Nullable @Nls String text = null;

	void setText(@NotNull final JLayer<?> layer, final @Nullable @Nls String text) {
		this.text = text;
		layer.getAccessibleContext().setAccessibleDescription(text);
		layer.repaint();
	}

	@Nullable @Nls
	String getText() {
		return text;
	}

	@Override
	public void paint(final Graphics g, final JComponent component) {
		super.paint(g, component);
		// Read once into a local so the null check and the drawing use the same value.
		final String line = text;
		if (line == null) {
			return;
		}
		// All drawing goes to a copy that is disposed in finally, so composite, font and colour
		// changes never leak into later painting.
		final Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setComposite(AlphaComposite.SrcOver.derive(VEIL_ALPHA));
			g2.setColor(UIUtil.getPanelBackground());
			g2.fillRect(0, 0, component.getWidth(), component.getHeight());

			g2.setComposite(AlphaComposite.SrcOver);
			GraphicsUtil.setupAntialiasing(g2);
			g2.setFont(JBFont.label());
			g2.setColor(UIUtil.getLabelForeground());
			final FontMetrics fm = g2.getFontMetrics();

			final int gap = JBUI.scale(6);
			final int width = spinner.getIconWidth() + gap + fm.stringWidth(line);
			// Example: component 300 wide, spinner 16, gap 6, text 100 gives width 122 and startX
			// 89.
			final int startX = (component.getWidth() - width) / 2;
			spinner.paintIcon(component, g2, startX, (component.getHeight() - spinner.getIconHeight()) / 2);
			g2.drawString(line, startX + spinner.getIconWidth() + gap,
					(component.getHeight() - fm.getHeight()) / 2 + fm.getAscent());
		} finally {
			g2.dispose();
		}
	}
}
