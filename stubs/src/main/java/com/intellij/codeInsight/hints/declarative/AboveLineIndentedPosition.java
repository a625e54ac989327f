/*
 * Stand-in for the platform's declarative AboveLineIndentedPosition, for running the plug-in
 * without the IDE: a hint on its own line above the line holding an offset, indented like it.
 */
package com.intellij.codeInsight.hints.declarative;

/**
 * Places a hint above the line of {@code offset}; hints above one line are ordered by
 * {@code verticalPriority}, hints on one row by {@code priority}.
 */
public final class AboveLineIndentedPosition implements InlayPosition {

  private final int offset;
  private final int verticalPriority;
  private final int priority;

  public AboveLineIndentedPosition(int offset, int verticalPriority, int priority) {
    this.offset = offset;
    this.verticalPriority = verticalPriority;
    this.priority = priority;
  }

  /** Offset in the document whose line the hint goes above. */
  public int getOffset() {
    return offset;
  }

  public int getVerticalPriority() {
    return verticalPriority;
  }

  public int getPriority() {
    return priority;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof AboveLineIndentedPosition that && offset == that.offset
            && verticalPriority == that.verticalPriority && priority == that.priority;
  }

  @Override
  public int hashCode() {
    return (offset * 31 + verticalPriority) * 31 + priority;
  }

  @Override
  public String toString() {
    return "AboveLineIndentedPosition(offset=" + offset + ", verticalPriority=" + verticalPriority
            + ", priority=" + priority + ")";
  }
}
