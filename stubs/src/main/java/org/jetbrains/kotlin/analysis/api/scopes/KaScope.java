/*
 * Stand-in for the Kotlin Analysis API interface org.jetbrains.kotlin.analysis.api.scopes.KaScope, for
 * running the plug-in without the IDE: the callables of a scope, as the stand-in session collects them.
 */
package org.jetbrains.kotlin.analysis.api.scopes;

import kotlin.sequences.Sequence;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.kotlin.analysis.api.symbols.KaCallableSymbol;

/** A scope of declarations. */
@FunctionalInterface
public interface KaScope {

  /** The callables of the scope. */
  @NotNull Sequence<KaCallableSymbol> getCallables();
}
