/*
 * Stand-in for the platform enum com.intellij.openapi.actionSystem.KeepPopupOnPerform, for running
 * the plug-in without the IDE. Whether a popup menu stays open after one of its items ran.
 */
package com.intellij.openapi.actionSystem;

/** Whether performing a popup item keeps the popup open. */
public enum KeepPopupOnPerform {
  Never,
  Always
}
