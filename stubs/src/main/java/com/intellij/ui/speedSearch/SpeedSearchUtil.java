/*
 * Stand-in for the platform class com.intellij.ui.speedSearch.SpeedSearchUtil, for running the
 * plug-in without the IDE. Appends a cell text to a renderer, marking the part that matches the
 * speed-search pattern of the table so that it is drawn highlighted.
 */
package com.intellij.ui.speedSearch;

import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TableSpeedSearch;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/** Helpers for renderers of components with speed search. */
public final class SpeedSearchUtil {
  private SpeedSearchUtil() {
  }

  /**
   * Appends {@code text} to {@code renderer}; the part matching the speed search on
   * {@code speedSearchEnabledComponent} is appended with the search-match style.
   */
  public static void appendFragmentsForSpeedSearch(@NotNull JComponent speedSearchEnabledComponent, @NotNull String text,
                                                   @NotNull SimpleTextAttributes attributes, boolean selected,
                                                   @NotNull SimpleColoredComponent renderer) {
    TableSpeedSearch search = TableSpeedSearch.of(speedSearchEnabledComponent);
    String pattern = search == null ? null : search.getEnteredPrefix();
    int start = pattern == null || pattern.isEmpty() ? -1 : TableSpeedSearch.indexOf(text, pattern);
    if (start < 0) {
      renderer.append(text, attributes);
      return;
    }
    int end = start + pattern.length();
    if (start > 0) {
      renderer.append(text.substring(0, start), attributes);
    }
    renderer.append(text.substring(start, end), attributes.derive(attributes.getStyle() | SimpleTextAttributes.STYLE_SEARCH_MATCH,
        null, null, null));
    if (end < text.length()) {
      renderer.append(text.substring(end), attributes);
    }
  }
}
