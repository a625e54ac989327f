/*
 * Stand-in for the lets-plot class org.jetbrains.letsPlot.awt.canvas.FontManager, for running the
 * plug-in without the IDE. The image export takes one; fonts are looked up by family in the JDK's
 * font system (unknown families fall back to the logical Dialog font), so it holds no state.
 */
package org.jetbrains.letsPlot.awt.canvas;

/** Where the image export gets its fonts. */
public final class FontManager {
  public FontManager() {
  }
}
