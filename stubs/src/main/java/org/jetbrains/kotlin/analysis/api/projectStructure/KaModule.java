/*
 * Stand-in for the Kotlin Analysis API interface
 * org.jetbrains.kotlin.analysis.api.projectStructure.KaModule, for running the plug-in without the
 * IDE: the module a Kotlin file is analysed in, reduced to its target platform.
 */
package org.jetbrains.kotlin.analysis.api.projectStructure;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.kotlin.platform.TargetPlatform;

/** An analysis module. */
@FunctionalInterface
public interface KaModule {

  /** The platform the module's code is compiled for. */
  @NotNull TargetPlatform getTargetPlatform();
}
