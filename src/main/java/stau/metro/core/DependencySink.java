package stau.metro.core;

import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

/** Collects dependency nodes and edges while a file is walked. */
public interface DependencySink {
  /** A class this file declares or names — a node of the dependency graph. */
  void addNamedClass(@NotNull PsiClass node);

  /** {@code user} uses {@code used}. */
  void addUse(@NotNull PsiClass user, @NotNull PsiClass used);
}
