/*
 * Computes two cohesion measures for a Kotlin class or object, treating the members of its
 * companion objects as its own. Both start from the same member lists: methods with code (named
 * functions not in the boilerplate set, plus property accessors) and the attributes from
 * KotlinMembers. lcom merges methods with a union-find forest whenever they share a field, reach a
 * property's accessors or call another listed method, and returns the count of remaining clusters.
 * uses walks each method body once and fills an AttributeUses table with attribute accesses, calls
 * and visibility. Both walks skip local names through isLocal.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.psi.KtBlockExpression;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtDeclarationWithBody;
import org.jetbrains.kotlin.psi.KtExpression;
import org.jetbrains.kotlin.psi.KtNameReferenceExpression;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtObjectDeclaration;
import org.jetbrains.kotlin.psi.KtProperty;
import org.jetbrains.kotlin.psi.KtPropertyAccessor;
import org.jetbrains.kotlin.psi.KtQualifiedExpression;

import stau.metro.metrics.classes.AttributeUses;

/**
 * Cohesion measures for Kotlin: LCOM and the access/call usage table.
 *
 * <p>Works on declarations, reusing the {@link AttributeUses} result shape
 * and the Kotlin member classification from {@link KotlinMembers}.
 */
final class KotlinCohesion {

  private KotlinCohesion() {}

  /**
   * LCOM: the number of method clusters.
   * Methods touching the same field join a cluster; a cluster of one is
   * still counted. Accessors of a property share the property as their
   * common field, and property accessors themselves take part. The
   * methods and fields of companion objects count as the class's.
   */
  static int lcom(@NotNull KtClassOrObject aClass) {
    // methods returns a new ArrayList, so appending the companion's methods here changes no list
    // shared with another caller.
    List<KtDeclarationWithBody> methods = methods(aClass);
    final Set<PsiElement> fields = new HashSet<>(KotlinMembers.attributes(aClass));
    for (KtObjectDeclaration companion : aClass.getCompanionObjects()) {
      methods.addAll(methods(companion));
      fields.addAll(KotlinMembers.attributes(companion));
    }
    // accessors groups each property's getter and setter indices. parent is the union-find forest,
    // in which every method starts as its own root.
    final Map<KtProperty, List<Integer>> accessors = new HashMap<>();
    final Map<PsiElement, Integer> indices = new HashMap<>();
    final int[] parent = new int[methods.size()];
    for (int i = 0; i < parent.length; i++) {
      parent[i] = i;
      indices.put(methods.get(i), i);
      if (methods.get(i) instanceof KtPropertyAccessor accessor) {
        accessors.computeIfAbsent(accessor.getProperty(), key -> new ArrayList<>()).add(i);
      }
    }
    final Map<PsiElement, Integer> fieldUsers = new HashMap<>();
    // Clusters start at one per method and drop by one for every union of two different roots. For
    // example, three methods where only two share a field give 3 - 1 = 2.
    int clusters = methods.size();
    for (int i = 0; i < methods.size(); i++) {
      final List<Integer> others = new ArrayList<>();
      for (PsiElement target : targets(methods.get(i))) {
        if (fields.contains(target)) {
          // putIfAbsent stores the first user of a field and hands back that earlier user, or null
          // for the first one. If methods 0 and 2 both read x, method 0 stores x→0 and adds null,
          // and method 2 adds 0 and is merged with method 0.
          others.add(fieldUsers.putIfAbsent(target, i));
        }
        // A property target links the method to that property's accessors.
        if (target instanceof KtProperty property && accessors.containsKey(property)) {
          others.addAll(accessors.get(property));
        } else if (target instanceof KtNamedFunction) {
          // Indirect cohesion through other methods of the class.
          others.add(indices.get(target));
        }
      }
      for (Integer other : others) {
        if (other == null) {
          continue;
        }
        // Comparing roots keeps two methods already in one cluster from lowering the count again.
        // The root of i is then hung under the root of the other method.
        final int a = find(parent, i);
        final int b = find(parent, other);
        if (a != b) {
          parent[a] = b;
          clusters--;
        }
      }
    }
    return clusters;
  }

  /**
   * Which methods access (read/write) which attributes and call which
   * methods. Private and property-private methods are not visible.
   */
  @NotNull
  static AttributeUses uses(@NotNull KtClassOrObject aClass) {
    // Companion members follow the class's own members, so every index is a position in these
    // combined lists.
    final List<KtDeclarationWithBody> methods = methods(aClass);
    final List<KtDeclaration> attributes = new ArrayList<>(KotlinMembers.attributes(aClass));
    for (KtObjectDeclaration companion : aClass.getCompanionObjects()) {
      methods.addAll(methods(companion));
      attributes.addAll(KotlinMembers.attributes(companion));
    }
    final Map<PsiElement, Integer> attributeIndices = new HashMap<>();
    for (int i = 0; i < attributes.size(); i++) {
      attributeIndices.put(attributes.get(i), i);
    }
    // Each key holds a list because one property maps to both its getter and its setter.
    final Map<PsiElement, List<Integer>> methodIndices = new HashMap<>();
    for (int i = 0; i < methods.size(); i++) {
      // Accessors belong to their property, so a reference to a property
      // counts as a call to each of its accessors.
      PsiElement called = methods.get(i) instanceof KtPropertyAccessor accessor
          ? accessor.getProperty() : methods.get(i);
      methodIndices.computeIfAbsent(called, key -> new ArrayList<>()).add(i);
    }
    // Rows are the methods and columns are the attributes, in the order of the lists above.
    final AttributeUses uses = new AttributeUses(methods.size(), attributes.size());
    for (int i = 0; i < methods.size(); i++) {
      final KtDeclarationWithBody method = methods.get(i);
      if (isVisible(method)) {
        uses.visible(i);
      }
      final KtExpression body = method.getBodyExpression();
      if (body == null) {
        continue;
      }
      // The anonymous visitor needs an effectively final copy of i.
      final int index = i;
      body.accept(new PsiRecursiveElementWalkingVisitor() {
        @Override
        public void visitElement(@NotNull PsiElement element) {
          if (element instanceof KtNameReferenceExpression name && !isLocal(name)) {
            // Inside an accessor the backing field is no call to the
            // property's accessors; the access still counts.
            final boolean backingField =
                method instanceof KtPropertyAccessor && KotlinMembers.isBackingField(name);
            for (PsiElement target : KotlinTargets.of(name)) {
              // A target can be both an attribute and a callee, so a reference to a property with
              // accessors counts as an access and also as a call to each accessor.
              Integer attribute = attributeIndices.get(target);
              if (attribute != null) {
                uses.access(index, attribute);
              }
              List<Integer> callees = methodIndices.get(target);
              if (callees != null && !backingField) {
                callees.forEach(callee -> uses.call(index, callee));
              }
            }
          }
          // Recursing after the check also reaches names nested inside lambdas and inner
          // expressions of the body.
          super.visitElement(element);
        }
      });
    }
    return uses;
  }

  /**
   * Private methods are not visible; an accessor is private when it, or
   * its property, is private.
   */
  private static boolean isVisible(KtDeclarationWithBody method) {
    if (method.hasModifier(KtTokens.PRIVATE_KEYWORD)) {
      return false;
    }
    // A setter or getter without its own modifier is still hidden when its property is private.
    return !(method instanceof KtPropertyAccessor accessor
        && accessor.getProperty().hasModifier(KtTokens.PRIVATE_KEYWORD));
  }

  /**
   * Methods with code: named functions that are not boilerplate, and
   * property accessors. Methods without code are left out.
   */
  private static List<KtDeclarationWithBody> methods(KtClassOrObject aClass) {
    final List<KtDeclarationWithBody> methods = new ArrayList<>();
    for (KtDeclaration declaration : KotlinRows.declaredMethodsOf(aClass)) {
      // && binds tighter than ||, so the test is a non-boilerplate named function or any property
      // accessor at all.
      if (declaration instanceof KtNamedFunction function
          && !BOILERPLATE.contains(function.getName())
          || declaration instanceof KtPropertyAccessor) {
        if (hasCode((KtDeclarationWithBody) declaration)) {
          methods.add((KtDeclarationWithBody) declaration);
        }
      }
    }
    return methods;
  }

  /** Boilerplate methods left out by name. */
  private static final Set<String> BOILERPLATE = Set.of(
      "toString", "equals", "hashCode", "finalize", "clone", "readObject", "writeObject");

  /**
   * An expression body always counts as code. A block body counts only with at least one
   * statement, so `fun f() {}` is left out while `fun f() = 0` is kept.
   */
  private static boolean hasCode(KtDeclarationWithBody method) {
    final KtExpression body = method.getBodyExpression();
    return body != null && (!(body instanceof KtBlockExpression block)
        || !block.getStatements().isEmpty());
  }

  private static Set<PsiElement> targets(KtDeclarationWithBody method) {
    // LinkedHashSet keeps the targets in encounter order.
    final Set<PsiElement> targets = new LinkedHashSet<>();
    final KtExpression body = method.getBodyExpression();
    if (body != null) {
      body.accept(new PsiRecursiveElementWalkingVisitor() {
        @Override
        public void visitElement(@NotNull PsiElement element) {
          if (element instanceof KtNameReferenceExpression name && !isLocal(name)) {
            targets.addAll(KotlinTargets.of(name));
          }
          super.visitElement(element);
        }
      });
    }
    return targets;
  }

  /** A name selected by a qualified expression is never local. */
  static boolean isLocal(KtNameReferenceExpression name) {
    // The selector of a qualified expression, such as b in a.b, names a member and not a local.
    // Every other name is judged by KotlinExpressions.Constants.
    if (name.getParent() instanceof KtQualifiedExpression qualified
        && qualified.getSelectorExpression() == name) {
      return false;
    }
    return KotlinExpressions.Constants.isLocal(name);
  }

  /**
   * Path halving: each step points a node at its grandparent, which shortens later lookups. With
   * parent = [1, 2, 2] and i = 0, parent[0] becomes 2, i moves to 2, and 2 is returned.
   */
  private static int find(int[] parent, int i) {
    while (parent[i] != i) {
      parent[i] = parent[parent[i]];
      i = parent[i];
    }
    return i;
  }
}
