/*
 * Defines what each chart tab provides: its kind, and Swing content built against a Disposable
 * parent, with optional value-scale support and image export. The scale-aware build and export
 * fall back to their plain forms, so a tab overrides only what it supports. The static helpers put
 * summary labels above the content, or show a grey centered message when nothing can be drawn.
 */
package stau.metro.ui.charts;

import com.intellij.openapi.Disposable;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One visualization of the analyzed elements, shown as a tab inside the charts dialog. */
interface ChartTab {

  @NotNull
  ChartKind kind();

  /**
   * Builds the tab's content.
   *
   * @param parent disposable the charts subscribe to, so they clean up with the dialog
   */
  @NotNull
  JComponent build(@NotNull Disposable parent);

  /** Whether the tab's values can be shown on a different value scale. */
  default boolean usesValueScale() {
    return false;
  }

  /**
   * A tab that keeps this default drops the scale and builds as if none were given.
   */
  default @NotNull JComponent build(
      @NotNull Disposable parent, @NotNull ValueScale scale) {
    return build(parent);
  }

  /** The main chart exportable into the document, or null if the tab offers none. */
  default @Nullable ChartExport export(@NotNull ValueScale scale) {
    // Delegates to the scale-free export, so a tab that overrides only export() exports the same
    // chart for every scale.
    return export();
  }

  /** Whether the tab knows how to render itself to an image. */
  default boolean exportable() {
    return false;
  }

  /**
   * What the tab would place into a document as an image, or null when it has nothing to export.
   */
  default @Nullable ChartExport export() {
    return null;
  }

  /** Puts the summary lines above the content. */
  static @NotNull JComponent withSummary(
      final @NotNull List<String> lines, final @NotNull JComponent content) {
    final JPanel summary = new JPanel();
    // Y_AXIS stacks one label per line; an empty list still leaves the padded but empty strip
    // above the content.
    summary.setLayout(new BoxLayout(summary, BoxLayout.Y_AXIS));
    summary.setBorder(JBUI.Borders.empty(8, 8, 4, 8));
    for (final String line : lines) {
      summary.add(new JBLabel(line));
    }

    final JPanel panel = new JPanel(new BorderLayout());
    panel.add(summary, BorderLayout.NORTH);
    // CENTER gives the content all the space the summary strip leaves.
    panel.add(content, BorderLayout.CENTER);
    return panel;
  }

  /** A centered explanatory line shown instead of a chart when there is nothing to draw. */
  static @NotNull JComponent message(final @Nls @NotNull String text) {
    final JBLabel label = new JBLabel(text, SwingConstants.CENTER);
    label.setForeground(UIUtil.getContextHelpForeground());
    return label;
  }
}
