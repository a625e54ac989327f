/*
 * Computes response for class as the size of one set of PSI elements. The set is seeded with the
 * class's declared methods, then a visitor adds every method resolved from a call, every
 * constructor resolved from a new expression, and classes instantiated without any declared
 * constructor. Because it is a set, an element reached many times counts once, and a declared
 * method that is also called is not counted twice. The visitor shares state with measure only
 * through the set passed to it, which it fills in place.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiNewExpression;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.JavaWalkingVisitor;

/**
 * Class response calculator.
 *
 * <p>Response for class is the number of distinct declared methods plus the methods, constructors
 * and constructor-less classes invoked within the class.
 */
class ResponseForClassCalculator implements ClassMeasure {
  @Override
  public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
    if (!ClassTraits.isMeasuredClass(aClass)) {
      return;
    }
    // Seeding before the walk lets calls to the class's own methods fall onto entries already
    // present instead of adding new ones.
    Set<PsiElement> response = new HashSet<>(Arrays.asList(ClassMembers.declaredMethods(aClass)));
    aClass.accept(new Visitor(aClass, response));
    out.value(response.size());
  }

  private static class Visitor extends JavaWalkingVisitor {

    /** Top level class to run measurement for. Visitor stops on inner classes. */
    private final PsiClass root;
    /** Set of distinct invoked elements: methods, constructors, classes. */
    private final Set<PsiElement> response;

    Visitor(PsiClass root, Set<PsiElement> response) {
      this.root = root;
      this.response = response;
    }

    @Override
    public void visitClass(@NotNull PsiClass aClass) {
      // The root itself must pass because accept starts the walk at it; every other class reached
      // is left unvisited.
      if (aClass == root) {
        super.visitClass(aClass);
      }
    }

    @Override
    public void visitMethodCallExpression(@NotNull PsiMethodCallExpression expression) {
      super.visitMethodCallExpression(expression);
      // Calls that do not resolve add nothing to the set.
      PsiMethod method = expression.resolveMethod();
      if (method != null) {
        response.add(method);
      }
    }

    @Override
    public void visitNewExpression(@NotNull PsiNewExpression expression) {
      super.visitNewExpression(expression);
      // Array creation has no constructor, so new int[3] contributes nothing.
      if (expression.isArrayCreation()) {
        return;
      }
      // A resolved constructor is preferred; the class itself is added only when no constructor
      // resolves, as for a class relying on the implicit default constructor.
      PsiMethod constructor = expression.resolveConstructor();
      if (constructor != null) {
        response.add(constructor);
        return;
      }
      PsiJavaCodeReferenceElement reference = expression.getClassReference();
      if (reference != null && reference.resolve() instanceof PsiClass created) {
        // Interfaces, reached through anonymous implementations such as new Runnable() {...}, are
        // excluded. So are classes that declare constructors yet had none resolve, so an
        // unresolved call adds nothing.
        if (!created.isInterface() && created.getConstructors().length == 0) {
          response.add(created);
        }
      }
    }
  }
}
