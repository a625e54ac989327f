/*
 * Stand-in for the platform class com.intellij.openapi.externalSystem.importing.ImportSpecBuilder,
 * for running the plug-in without the IDE: the build system of an import of a linked build and whom
 * it tells.
 */
package com.intellij.openapi.externalSystem.importing;

import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.project.Project;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes an import.
 */
public final class ImportSpecBuilder {
  private final ProjectSystemId systemId;
  private @Nullable CompletableFuture<Void> callback;

  public ImportSpecBuilder(@NotNull Project project, @NotNull ProjectSystemId systemId) {
    this.systemId = systemId;
  }

  /** The stand-in runs no import, so how it would run is not kept. */
  public @NotNull ImportSpecBuilder use(@NotNull ProgressExecutionMode executionMode) {
    return this;
  }

  /** The future completed when the import ends. */
  public @NotNull ImportSpecBuilder withCallback(@NotNull CompletableFuture<Void> future) {
    callback = future;
    return this;
  }

  public @NotNull ProjectSystemId getSystemId() {
    return systemId;
  }

  /** Ends the import with the failure. */
  public void fail(@NotNull Throwable failure) {
    if (callback != null) {
      callback.completeExceptionally(failure);
    }
  }
}
