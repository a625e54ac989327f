/*
 * Stand-in for the platform enum com.intellij.openapi.actionSystem.ActionUpdateThread, for running
 * the plug-in without the IDE. Where an action wants its update to run: on the UI thread (EDT) or
 * in the background (BGT). The stand-in runs every update on the UI thread, BGT ones under a read
 * action.
 */
package com.intellij.openapi.actionSystem;

/** The thread an action's update runs on. */
public enum ActionUpdateThread {
  BGT,
  EDT
}
