/*
 * Stand-in for the platform interface com.intellij.openapi.options.SearchableConfigurable, for
 * running the plug-in without the IDE. A settings page with a stable id.
 */
package com.intellij.openapi.options;

import org.jetbrains.annotations.NotNull;

/** A settings page with an id. */
public interface SearchableConfigurable extends Configurable {
  /** The page's id, as in plugin.xml. */
  @NotNull String getId();
}
