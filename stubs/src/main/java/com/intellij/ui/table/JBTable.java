/*
 * Stand-in for the platform class com.intellij.ui.table.JBTable, for running the plug-in without the
 * IDE. A plain JTable with the platform's constructors and accessibility class.
 */
package com.intellij.ui.table;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.jetbrains.annotations.NotNull;

/** A table. */
public class JBTable extends JTable {

  public JBTable() {
    super();
  }

  public JBTable(@NotNull TableModel model) {
    super(model);
  }

  public JBTable(@NotNull TableModel model, @NotNull TableColumnModel columnModel) {
    super(model, columnModel);
  }

  /** Accessibility of the table; subclasses refine it. */
  protected class AccessibleJBTable extends AccessibleJTable {
  }
}
