/*
 * Stand-in for the platform class com.intellij.ui.DocumentAdapter, for running the plug-in without
 * the IDE. A DocumentListener that reports every kind of change (insert, remove, attributes) as
 * one textChanged call.
 */
package com.intellij.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;

/** Listens to any change of a document's text. */
public abstract class DocumentAdapter implements DocumentListener {

  @Override
  public final void insertUpdate(DocumentEvent e) {
    textChanged(e);
  }

  @Override
  public final void removeUpdate(DocumentEvent e) {
    textChanged(e);
  }

  @Override
  public final void changedUpdate(DocumentEvent e) {
    textChanged(e);
  }

  /** Called after each change of the text. */
  protected abstract void textChanged(@NotNull DocumentEvent e);
}
