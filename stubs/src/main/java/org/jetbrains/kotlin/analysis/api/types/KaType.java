/*
 * Stand-in for the Kotlin Analysis API interface org.jetbrains.kotlin.analysis.api.types.KaType, for
 * running the plug-in without the IDE: a type as the stand-in session reads it from the PSI (see
 * standin.KotlinResolution), or an unknown type where the PSI does not show it.
 */
package org.jetbrains.kotlin.analysis.api.types;

import org.jetbrains.annotations.Nullable;

import standin.KotlinResolution;

/** A Kotlin type, or an unknown (error) type. */
public final class KaType {
  private final KotlinResolution.Type type;

  /** The type read from the PSI, null for an unknown type. */
  public KaType(@Nullable KotlinResolution.Type type) {
    this.type = type;
  }

  /** The type read from the PSI, null when unknown. */
  public @Nullable KotlinResolution.Type getResolved() {
    return type;
  }
}
