/*
 * Stand-in for the Kotlin Analysis API class org.jetbrains.kotlin.analysis.api.symbols.KaClassSymbol,
 * for running the plug-in without the IDE: a class or object of the analysed Kotlin source, holding
 * its PSI declaration.
 */
package org.jetbrains.kotlin.analysis.api.symbols;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.kotlin.psi.KtClassOrObject;

/** A Kotlin class, interface, object or enum entry. */
public final class KaClassSymbol {
  private final KtClassOrObject declaration;

  public KaClassSymbol(@NotNull KtClassOrObject declaration) {
    this.declaration = declaration;
  }

  /** The class declaration. */
  public @NotNull KtClassOrObject getPsi() {
    return declaration;
  }
}
