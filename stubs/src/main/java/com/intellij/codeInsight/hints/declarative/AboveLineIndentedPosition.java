/*
 * Stand-in for the platform's declarative AboveLineIndentedPosition, for running the plug-in
 * without the IDE: a hint on its own line above the line holding an offset, indented like it.
 */
package com.intellij.codeInsight.hints.declarative;

/**
 * Places a hint above the line of {@code offset}. The stand-in shows hints in offset order, so
 * the priorities (which order hints above one line and on one row) are not kept.
 */
public final class AboveLineIndentedPosition implements InlayPosition {

  private final int offset;

  public AboveLineIndentedPosition(int offset, int verticalPriority, int priority) {
    this.offset = offset;
  }

  /** Offset in the document whose line the hint goes above. */
  public int getOffset() {
    return offset;
  }
}
