/*
 * A non-modal dialog with the explanation page of one metric: what it measures, why, how to read
 * it, its thresholds and references, whose links open in the browser.
 */
package stau.metro.ui.help;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.util.ui.JBUI;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JEditorPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.Metric;

/** Shows a metric's explanation. */
public final class ExplanationDialog extends DialogWrapper {

  private final JEditorPane pane = new JEditorPane();

  public ExplanationDialog(@Nullable Project project) {
    // Non-modal, so the results stay usable while the explanation is open.
    super(project, false, IdeModalityType.MODELESS);
    HelpPane.configure(pane);
    pane.addHyperlinkListener(new DescriptionHyperlinkListener());
    init();
  }

  /** Shows the explanation of {@code metric}, titled with its name. */
  public void show(@NotNull Metric metric) {
    setTitle(metric.getDisplayName());
    HelpPane.loadDescription(metric, pane);
    show();
  }

  @Override
  protected @NotNull JComponent createCenterPanel() {
    JComponent scroll = ScrollPaneFactory.createScrollPane(pane);
    scroll.setPreferredSize(JBUI.size(560, 480));
    return scroll;
  }

  @Override
  protected Action @NotNull [] createActions() {
    return new Action[] {getOKAction()};
  }
}
