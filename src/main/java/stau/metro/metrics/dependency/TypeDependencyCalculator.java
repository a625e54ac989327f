/*
 * Turns a dependency function into a class metric: measure reads the run's DependencyMap, applies
 * the function and records the value only for classes of the chosen kind. coupling and
 * couplingWithTests are ready-made functions that count the union of a class's dependencies and
 * its dependents.
 */
package stau.metro.metrics.dependency;

import com.intellij.psi.PsiClass;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToIntBiFunction;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassTraits;

/**
 * Measures a type-dependency-based attribute of a measured class, filtered by the class kind.
 */
public final class TypeDependencyCalculator implements ClassMeasure {

  /** The kinds of type a {@link TypeDependencyCalculator} measures. */
  public enum TypeKind {

    CLASS(ClassTraits::isMeasuredClass),
    INTERFACE(ClassTraits::isMeasuredInterface);

    private final Predicate<PsiClass> filter;

    TypeKind(Predicate<PsiClass> filter) {
      this.filter = filter;
    }
  }

  private final TypeKind kind;
  /**
   * Computes the value from the run's shared DependencyMap and the measured class.
   */
  private final ToIntBiFunction<DependencyMap, PsiClass> measure;

  public TypeDependencyCalculator(TypeKind kind, ToIntBiFunction<DependencyMap, PsiClass> measure) {
    this.kind = kind;
    this.measure = measure;
  }

  /**
   * Coupling between objects: the number of distinct classes on which a class depends, plus
   * those that depend on it.
   */
  public static int coupling(DependencyMap map, PsiClass aClass) {
    Set<PsiClass> union = new HashSet<>(map.calculateDependencies(aClass));
    union.addAll(map.calculateDependents(aClass));
    // For example, dependencies {B, C} and dependents {C, D} give 3, because C is counted once.
    return union.size();
  }

  /** CBO-style coupling that also counts dependents from test sources. */
  public static int couplingWithTests(DependencyMap map, PsiClass aClass) {
    Set<PsiClass> union = new HashSet<>(map.calculateDependencies(aClass));
    // The same union, with dependents taken from calculateDependentsWithTests instead.
    union.addAll(map.calculateDependentsWithTests(aClass));
    return union.size();
  }

  @Override
  public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
    // A class that fails the kind filter gets no value at all, rather than zero.
    if (kind.filter.test(aClass)) {
      out.value(measure.applyAsInt(context.get(DependencyMap.INPUT), aClass));
    }
  }
}
