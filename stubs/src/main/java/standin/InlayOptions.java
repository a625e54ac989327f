/*
 * Stand-in settings store for running the plug-in without the IDE: which declarative inlay hint
 * options are enabled. The launcher registers each <option optionId enabledByDefault> of a
 * declarative inlay provider in plugin.xml; the editor's menu or a test switches them; the sink of
 * standin.InlayHints reads them for InlayTreeSink.whenOptionEnabled. Not persisted.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Inlay hint options: option id → enabled. Option ids are shared by all providers.
 */
public final class InlayOptions {

  private static final Map<String, Boolean> DEFAULTS = new LinkedHashMap<>();
  private static final Map<String, Boolean> CHOSEN = new HashMap<>();

  private InlayOptions() {
  }

  /** Declares option {@code optionId} with its default, as plugin.xml does. */
  public static synchronized void register(@NotNull String optionId, boolean enabledByDefault) {
    DEFAULTS.put(optionId, enabledByDefault);
  }

  /** The options registered so far, in registration order. */
  @NotNull
  public static synchronized List<String> optionIds() {
    return new ArrayList<>(DEFAULTS.keySet());
  }

  /** The chosen state of the option, else its registered default; an unknown option is off. */
  public static synchronized boolean isEnabled(@NotNull String optionId) {
    return CHOSEN.getOrDefault(optionId, DEFAULTS.getOrDefault(optionId, false));
  }

  /** Switches the option; hints change at their next collection (see DaemonRestarts). */
  public static synchronized void setEnabled(@NotNull String optionId, boolean enabled) {
    CHOSEN.put(optionId, enabled);
  }
}
