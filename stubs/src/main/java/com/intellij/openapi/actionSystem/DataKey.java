/*
 * Stand-in for the platform class com.intellij.openapi.actionSystem.DataKey, for running the plug-in
 * without the IDE. A typed name of a value in a data context; one key per name.
 */
package com.intellij.openapi.actionSystem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/** The key of a value of type T in a {@link DataContext}. */
public final class DataKey<T> {
  private static final Map<String, DataKey<?>> KEYS = new ConcurrentHashMap<>();
  private final String name;

  private DataKey(@NotNull String name) {
    this.name = name;
  }

  /** The key with the given name, created on first use. */
  @SuppressWarnings("unchecked")
  public static <T> @NotNull DataKey<T> create(@NotNull String name) {
    return (DataKey<T>) KEYS.computeIfAbsent(name, DataKey::new);
  }

  @Override
  public String toString() {
    return name;
  }
}
