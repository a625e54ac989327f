/*
 * Opens the reference links of a metric's explanation in the system browser. Where the desktop
 * cannot browse, a click does nothing.
 */
package stau.metro.ui.help;

import com.intellij.openapi.diagnostic.Logger;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;

/** Opens a clicked link of a description pane in the browser. */
public final class DescriptionHyperlinkListener implements HyperlinkListener {

  private static final Logger LOG = Logger.getInstance(DescriptionHyperlinkListener.class);

  @Override
  public void hyperlinkUpdate(@NotNull HyperlinkEvent event) {
    if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED
        || !Desktop.isDesktopSupported()
        || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      return;
    }
    try {
      // The URL is null for a link the pane cannot parse; the raw href is tried then.
      URI target = event.getURL() != null ? event.getURL().toURI() : URI.create(event.getDescription());
      Desktop.getDesktop().browse(target);
    } catch (IOException | URISyntaxException | RuntimeException exception) {
      LOG.warn("Cannot open " + event.getDescription(), exception);
    }
  }
}
