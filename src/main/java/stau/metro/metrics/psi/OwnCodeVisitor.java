/*
 * Walks the code of one class: the class the walk is started on and the unnamed classes inside it
 * (anonymous and local ones), but not the named classes nested in it, which have rows of their
 * own. The first class the walk reaches is the one it was started on.
 */
package stau.metro.metrics.psi;

import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Java walking visitor, started with {@code aClass.accept(visitor)}, that stays within the
 * class's own code. Use a fresh instance per class.
 */
public abstract class OwnCodeVisitor extends JavaWalkingVisitor {

  /** The class the walk was started on; null until the walk reaches it. */
  private @Nullable PsiClass root;

  @Override
  public void visitClass(@NotNull PsiClass aClass) {
    if (root == null) {
      root = aClass;
    }
    // A named nested class is skipped with its whole subtree; an unnamed one counts as part of
    // the class around it.
    if (aClass == root || ClassTraits.isUnnamed(aClass)) {
      super.visitClass(aClass);
    }
  }
}
