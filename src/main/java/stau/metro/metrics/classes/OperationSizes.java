/*
 * Turns a class into a list of per-method statement counts, one entry per declared method that has
 * a body, in the order ClassMembers.declaredMethods returns them. Each body is walked by its own
 * fresh Counter, so counts never mix between methods.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiBlockStatement;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiEmptyStatement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiStatement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.metrics.psi.ClassMembers;

/**
 * Measures operations sizes (method body statements) per class.
 */
final class OperationSizes {
  private OperationSizes() {
  }

  /**
   * Computes operations sizes for class.
   *
   * @param aClass PSI class to compute operations sizes for.
   * @return list of operation sizes (empty in case of the class does not define any methods with a body).
   */
  @NotNull
  static List<Integer> of(@NotNull PsiClass aClass) {
    List<Integer> result = new ArrayList<>();
    for (PsiMethod method : ClassMembers.declaredMethods(aClass)) {
      // Methods without a body, such as abstract or native ones, are skipped rather than recorded
      // as 0, so the list can be shorter than the method count.
      if (method.getBody() != null) {
        Counter counter = new Counter();
        method.getBody().accept(counter);
        result.add(counter.statements);
      }
    }
    return result;
  }

  private static final class Counter extends JavaRecursiveElementWalkingVisitor {

    private int statements = 0;

    @Override
    public void visitStatement(@NotNull PsiStatement statement) {
      // Empty statements and brace blocks are not counted, but the super call still walks inside
      // them. Example: if (x) { a(); b(); } counts 3, the if and the two calls, not the braces.
      if (!(statement instanceof PsiEmptyStatement) && !(statement instanceof PsiBlockStatement)) {
        statements++;
      }
      super.visitStatement(statement);
    }
  }
}
