/*
 * Stand-in for the platform class com.intellij.ui.Cell, for running the plug-in without the IDE.
 * The position of a table cell, in view coordinates.
 */
package com.intellij.ui;

/** A table cell's row and column. */
public final class Cell {
  public final int row;
  public final int column;

  public Cell(int row, int column) {
    this.row = row;
    this.column = column;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Cell cell && cell.row == row && cell.column == column;
  }

  @Override
  public int hashCode() {
    return 31 * row + column;
  }

  @Override
  public String toString() {
    return "Cell(" + row + ", " + column + ")";
  }
}
