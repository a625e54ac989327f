/*
 * Stand-in for the platform's Kotlin object com.intellij.platform.backend.observation.Observation,
 * for running the plug-in without the IDE. A stand-in project is fully configured when it opens
 * (nothing is imported or indexed in the background), so waiting for its configuration ends at once.
 */
package com.intellij.platform.backend.observation;

import com.intellij.openapi.project.Project;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

/**
 * Waits for a project's configuration to settle.
 */
public final class Observation {
  public static final Observation INSTANCE = new Observation();

  private Observation() {
  }

  /**
   * Suspends until the project's configuration is complete, reporting progress messages; a
   * stand-in project is complete already.
   */
  public Object awaitConfiguration(@NotNull Project project, @NotNull Function1<? super String, Unit> messageCallback,
      @NotNull Continuation<? super Unit> continuation) {
    return Unit.INSTANCE;
  }
}
