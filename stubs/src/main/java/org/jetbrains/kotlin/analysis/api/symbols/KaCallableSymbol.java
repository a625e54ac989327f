/*
 * Stand-in for the Kotlin Analysis API class org.jetbrains.kotlin.analysis.api.symbols.KaCallableSymbol,
 * for running the plug-in without the IDE: a callable declaration of the analysed code, with its PSI
 * and its modality. The stand-in creates symbols only for functions (KaNamedFunctionSymbol).
 */
package org.jetbrains.kotlin.analysis.api.symbols;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A function, property or other callable declaration. */
public abstract class KaCallableSymbol {

  /** The source declaration, or null when there is none. */
  public abstract @Nullable PsiElement getPsi();

  /** Final, open or abstract, as declared or implied. */
  public abstract @NotNull KaSymbolModality getModality();
}
