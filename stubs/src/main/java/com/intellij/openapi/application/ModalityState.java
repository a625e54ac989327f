/*
 * Stand-in (shadow) for the platform class com.intellij.openapi.application.ModalityState, for
 * running the plug-in without the IDE. It keeps every member of kotlin-compiler's version (the
 * factory methods ask the application, current() only on the event dispatch thread) and adds
 * stateForComponent, which the stand-in answers with the application's modality for a component.
 */
package com.intellij.openapi.application;

import com.intellij.openapi.application.impl.ModalityStateEx;
import com.intellij.util.concurrency.ThreadingAssertions;

import java.awt.Component;

import org.jetbrains.annotations.NotNull;

import standin.Host;

/**
 * Which modal dialogs an event may run under.
 */
public abstract class ModalityState {

  /** The state outside any modal dialog. */
  public static final @NotNull ModalityState NON_MODAL = new ModalityStateEx();

  /**
   * The state outside any modal dialog.
   */
  public static @NotNull ModalityState nonModal() {
    return NON_MODAL;
  }

  /**
   * The state of the event dispatch thread at the moment; called on that thread only.
   */
  public static @NotNull ModalityState current() {
    ThreadingAssertions.assertEventDispatchThread();
    return ApplicationManager.getApplication().getCurrentModalityState();
  }

  /**
   * The state that runs under any dialog.
   */
  public static @NotNull ModalityState any() {
    return ApplicationManager.getApplication().getAnyModalityState();
  }

  /**
   * The state to use when none is given.
   */
  public static @NotNull ModalityState defaultModalityState() {
    return ApplicationManager.getApplication().getDefaultModalityState();
  }

  /**
   * The state of the dialog holding the component, or the non-modal state.
   */
  public static @NotNull ModalityState stateForComponent(@NotNull Component component) {
    return Host.getMockApplication().getModalityStateForComponent(component);
  }

  public abstract boolean accepts(@NotNull ModalityState requestedModality);

  @Override
  public abstract String toString();
}
