/*
 * Builds an AttributeUses table for a class and passes it to the metric function given at
 * construction, so one walker serves several attribute cohesion measures. Methods and fields get
 * positional indices, then every method body is walked and each resolved reference is recorded by
 * index as a field access or an intra-class call.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiReferenceExpression;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassTraits;

/**
 * Helper logic for calculating attribute based {@linkplain AttributeUses cohesion metrics}.
 */
class AttributeCohesionClassCalculator implements ClassMeasure {
  /**
   * Receives the finished use table and writes the chosen metric; it is never invoked for classes
   * that isMeasuredClass rejects.
   */
  private final BiConsumer<AttributeUses, Measurement> metric;

  /**
   * @param metric measures attribute uses.
   */
  AttributeCohesionClassCalculator(@NotNull BiConsumer<AttributeUses, Measurement> metric) {
    this.metric = metric;
  }

  @Override
  public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
    if (ClassTraits.isMeasuredClass(aClass)) {
      metric.accept(uses(aClass), out);
    }
  }

  /**
   * Collects and returns attribute uses.
   *
   * @param aClass the class.
   * @return attribute uses.
   */
  @NotNull
  static AttributeUses uses(@NotNull PsiClass aClass) {
    final List<PsiMethod> methods = LackOfCohesionOfMethodsClassCalculator.methods(aClass);
    final PsiField[] fields = aClass.getFields();

    // A field's position in getFields becomes its attribute index in AttributeUses; lookups are
    // keyed by the resolved element itself, so references that resolve to anything outside this
    // array are ignored.
    final Map<PsiElement, Integer> fieldIndices = new HashMap<>();
    for (int i = 0; i < fields.length; ++i) {
      fieldIndices.put(fields[i], i);
    }

    final Map<PsiElement, Integer> methodIndices = new HashMap<>();
    for (int i = 0; i < methods.size(); ++i) {
      methodIndices.put(methods.get(i), i);
    }

    final AttributeUses uses = new AttributeUses(methods.size(), fields.length);
    for (int i = 0; i < methods.size(); ++i) {
      // Effectively final copy of the loop index so the anonymous visitor can capture it.
      final int method = i;
      // Only non-private methods count as visible for the pair-based cohesion metrics.
      if (!methods.get(i).hasModifierProperty(PsiModifier.PRIVATE)) {
        uses.visible(method);
      }

      methods.get(i).getBody().accept(new JavaRecursiveElementWalkingVisitor() {
        @Override
        public void visitReferenceExpression(@NotNull PsiReferenceExpression expression) {
          // Calling super first keeps the walk going into nested expressions, so references inside
          // a qualifier are recorded too.
          super.visitReferenceExpression(expression);

          final PsiElement target = expression.resolve();
          if (target == null) {
            return;
          }

          // The field and method lookups are independent checks, so a target found in either map
          // is recorded.
          final Integer field = fieldIndices.get(target);
          if (null != field) {
            uses.access(method, field);
          }

          final Integer callee = methodIndices.get(target);
          if (null != callee) {
            uses.call(method, callee);
          }
        }
      });
    }

    return uses;
  }
}
