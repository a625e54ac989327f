/*
 * Sets up JEditorPanes as read-only HTML viewers in the label font and colours, and fills them with
 * a metric's explanation page or empties them.
 */
package stau.metro.ui.help;

import com.intellij.util.ui.JBFont;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import javax.swing.JEditorPane;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.help.MetricHelpRenderer;

/** The HTML panes that show metric and profile descriptions. */
public final class HelpPane {

  @NonNls private static final String HTML = "text/html";

  private HelpPane() {
  }

  /** Makes {@code pane} a read-only HTML viewer that wraps its text and uses the label font. */
  public static void configure(@NotNull JEditorPane pane) {
    pane.setContentType(HTML);
    pane.setEditable(false);
    // The pane takes its font and colour from the component rather than from the HTML defaults.
    pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
    pane.setFont(JBFont.label());
    pane.setForeground(UIUtil.getLabelForeground());
    pane.setBorder(JBUI.Borders.empty(4));
  }

  /** Empties {@code pane}, keeping its HTML setup. */
  public static void clear(@NotNull JEditorPane pane) {
    pane.setText("");
  }

  /** Shows the explanation page of {@code metric} in {@code pane}, scrolled to the top. */
  public static void loadDescription(@NotNull Metric metric, @NotNull JEditorPane pane) {
    pane.setText(MetricHelpRenderer.explanation(metric));
    pane.setCaretPosition(0);
  }
}
