/*
 * Stand-in (shadow) for the platform interface com.intellij.openapi.application.ex.ApplicationEx,
 * for running the plug-in without the IDE. It keeps every member of kotlin-compiler's version and
 * adds setSaveAllowed and isSaveAllowed as default methods that keep the flag in the stand-in
 * host (the core's MockApplication overrides them with a pair that keeps nothing, so the host's
 * application proxy answers them itself, see standin.Host).
 */
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.Host;

/**
 * The application with the members the platform keeps for itself.
 */
public interface ApplicationEx extends Application {

  boolean runProcessWithProgressSynchronously(@NotNull Runnable process, @NotNull String progressTitle,
      boolean canBeCanceled, boolean shouldShowModalWindow, @Nullable Project project,
      @Nullable JComponent parentComponent, @Nullable String cancelText);

  default <T, E extends Throwable> T runUnlockingIntendedWrite(@NotNull ThrowableComputable<T, E> action) throws E {
    return action.compute();
  }

  default void runIntendedWriteActionOnCurrentThread(@NotNull Runnable action) {
    action.run();
  }

  default void flushNativeEventQueue() {
  }

  /**
   * Whether state may be written; a headless command turns it off.
   */
  default void setSaveAllowed(boolean value) {
    Host.setSaveAllowed(value);
  }

  /**
   * Whether state may be written.
   */
  default boolean isSaveAllowed() {
    return Host.isSaveAllowed();
  }
}
