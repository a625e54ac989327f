/*
 * Stand-in for the platform's Editor, for running the plug-in without the IDE: the text editor a
 * hint provider is asked about. The plug-in calls none of its members, so it has none; the
 * launcher's editor pane implements it.
 */
package com.intellij.openapi.editor;

/**
 * A text editor showing a document.
 */
public interface Editor {
}
