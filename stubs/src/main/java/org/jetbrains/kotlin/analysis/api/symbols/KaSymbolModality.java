/*
 * Stand-in for the Kotlin Analysis API enum org.jetbrains.kotlin.analysis.api.symbols.KaSymbolModality,
 * for running the plug-in without the IDE: the modality of a declaration, as read from its modifiers
 * by the stand-in symbols.
 */
package org.jetbrains.kotlin.analysis.api.symbols;

/** Whether a declaration is final, sealed, open or abstract. */
public enum KaSymbolModality {
  FINAL,
  SEALED,
  OPEN,
  ABSTRACT
}
