/*
 * Stand-in for the platform interface com.intellij.openapi.actionSystem.DataSink, for running the
 * plug-in without the IDE. Where a UiDataProvider puts its values: at once, or as a function
 * evaluated only when the value is asked for.
 */
package com.intellij.openapi.actionSystem;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Receives the values of a component's data snapshot. */
public interface DataSink {
  /** Puts {@code value} under {@code key}; null puts nothing. */
  <T> void set(@NotNull DataKey<T> key, @Nullable T value);

  /** Puts a value under {@code key} that {@code computation} gives when it is first asked for. */
  <T> void lazy(@NotNull DataKey<T> key, @NotNull Function0<? extends T> computation);
}
