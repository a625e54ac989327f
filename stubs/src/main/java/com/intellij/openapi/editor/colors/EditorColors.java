/*
 * Stand-in for the platform interface com.intellij.openapi.editor.colors.EditorColors, for running
 * the plug-in without the IDE. The keys of the editor colours the plug-in uses: the change marker
 * colours of added, deleted and modified lines.
 */
package com.intellij.openapi.editor.colors;

/** Keys of editor colours. */
public interface EditorColors {
  ColorKey ADDED_LINES_COLOR = ColorKey.createColorKey("ADDED_LINES_COLOR");
  ColorKey MODIFIED_LINES_COLOR = ColorKey.createColorKey("MODIFIED_LINES_COLOR");
  ColorKey DELETED_LINES_COLOR = ColorKey.createColorKey("DELETED_LINES_COLOR");
}
