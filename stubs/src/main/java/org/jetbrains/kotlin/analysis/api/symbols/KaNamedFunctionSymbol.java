/*
 * Stand-in for the Kotlin Analysis API class
 * org.jetbrains.kotlin.analysis.api.symbols.KaNamedFunctionSymbol, for running the plug-in without
 * the IDE: a named function, Kotlin (KtNamedFunction) or Java (PsiMethod), whose modality is read
 * from its modifiers and its owner: explicit abstract/final/open; a Kotlin interface member is
 * abstract without a body and open with one; an override stays open; otherwise final. A Java
 * method is abstract when its PSI says so (interface methods without body included), final when
 * final, private or static or in a final class, else open.
 */
package org.jetbrains.kotlin.analysis.api.symbols;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.psi.KtClass;
import org.jetbrains.kotlin.psi.KtNamedFunction;

import standin.KotlinResolution;

/** A named function: a Kotlin {@code fun} or a Java method. */
public final class KaNamedFunctionSymbol extends KaCallableSymbol {
  private final PsiElement declaration;

  /** A symbol for a {@code KtNamedFunction} or a {@code PsiMethod}. */
  public KaNamedFunctionSymbol(@NotNull PsiElement declaration) {
    this.declaration = declaration;
  }

  @Override
  public @NotNull PsiElement getPsi() {
    return declaration;
  }

  @Override
  public @NotNull KaSymbolModality getModality() {
    if (declaration instanceof PsiMethod method) {
      PsiClass owner = method.getContainingClass();
      if (method.hasModifierProperty(PsiModifier.ABSTRACT)) {
        return KaSymbolModality.ABSTRACT;
      }
      return method.hasModifierProperty(PsiModifier.FINAL) || method.hasModifierProperty(PsiModifier.PRIVATE)
             || method.hasModifierProperty(PsiModifier.STATIC)
             || (owner != null && owner.hasModifierProperty(PsiModifier.FINAL))
          ? KaSymbolModality.FINAL : KaSymbolModality.OPEN;
    }
    KtNamedFunction function = (KtNamedFunction) declaration;
    if (function.hasModifier(KtTokens.ABSTRACT_KEYWORD)) {
      return KaSymbolModality.ABSTRACT;
    }
    if (function.hasModifier(KtTokens.FINAL_KEYWORD) || function.hasModifier(KtTokens.PRIVATE_KEYWORD)) {
      return KaSymbolModality.FINAL;
    }
    if (KotlinResolution.ownerOf(function) instanceof KtClass owner && owner.isInterface()) {
      return function.hasBody() ? KaSymbolModality.OPEN : KaSymbolModality.ABSTRACT;
    }
    return function.hasModifier(KtTokens.OPEN_KEYWORD) || function.hasModifier(KtTokens.OVERRIDE_KEYWORD)
        ? KaSymbolModality.OPEN : KaSymbolModality.FINAL;
  }
}
