/*
 * Stand-in for the platform class com.intellij.openapi.ide.CopyPasteManager, for running the plug-in
 * without the IDE. Puts contents on the system clipboard (and, on X11, the selection clipboard).
 */
package com.intellij.openapi.ide;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;

import org.jetbrains.annotations.NotNull;

/** The clipboard. */
public final class CopyPasteManager {
  private static final CopyPasteManager INSTANCE = new CopyPasteManager();

  private CopyPasteManager() {
  }

  public static @NotNull CopyPasteManager getInstance() {
    return INSTANCE;
  }

  /** Puts {@code content} on the clipboard; without a display there is no clipboard and nothing happens. */
  public void setContents(@NotNull Transferable content) {
    if (GraphicsEnvironment.isHeadless()) {
      return;
    }
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    toolkit.getSystemClipboard().setContents(content, null);
    Clipboard selection = toolkit.getSystemSelection();
    if (selection != null) {
      selection.setContents(content, null);
    }
  }
}
