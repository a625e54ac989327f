/*
 * Stand-in for the platform class com.intellij.openapi.project.DumbAwareToggleAction, for running
 * the plug-in without the IDE. A toggle action that may run while indexes are being built.
 */
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.ToggleAction;

/** A toggle action available in dumb mode. */
public abstract class DumbAwareToggleAction extends ToggleAction implements DumbAware {

  protected DumbAwareToggleAction() {
  }
}
