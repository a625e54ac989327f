/*
 * Stand-in for the Kotlin Analysis API file facade org.jetbrains.kotlin.analysis.api.session.AnalyzeKt
 * (the top-level function analyze), for running the plug-in without the IDE: runs the action with a
 * stand-in KaSession, which answers from the Kotlin PSI, and returns the action's result.
 */
package org.jetbrains.kotlin.analysis.api.session;

import com.intellij.psi.PsiElement;

import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.kotlin.analysis.api.KaSession;

/** The {@code analyze} entry point. */
public final class AnalyzeKt {
  private AnalyzeKt() {}

  /** Runs {@code action} in an analysis session for the module of {@code useSiteElement}. */
  public static <R> R analyze(@NotNull PsiElement useSiteElement,
                              @NotNull Function1<? super KaSession, ? extends R> action) {
    return action.invoke(new KaSession());
  }
}
