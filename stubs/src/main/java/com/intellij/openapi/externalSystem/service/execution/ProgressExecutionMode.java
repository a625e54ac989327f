/*
 * Stand-in for the platform enum
 * com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode, for running the
 * plug-in without the IDE: how an external system task shows its progress.
 */
package com.intellij.openapi.externalSystem.service.execution;

/**
 * Whether a task runs modally or in the background.
 */
public enum ProgressExecutionMode {
  MODAL_SYNC, IN_BACKGROUND_ASYNC, START_IN_FOREGROUND_ASYNC, NO_PROGRESS_SYNC, NO_PROGRESS_ASYNC
}
