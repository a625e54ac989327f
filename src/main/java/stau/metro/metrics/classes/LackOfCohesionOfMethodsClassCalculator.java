/*
 * Counts groups of methods tied together by shared state. Two counted methods join one cluster
 * when both use the same field of the class, or when one directly references the other. A
 * union-find over method indices tracks the clusters, and the number that remain is reported. Each
 * method body is walked once to collect the elements its references resolve to. Each link then
 * merges two clusters at most once.
 */
package stau.metro.metrics.classes;

import com.intellij.psi.JavaRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReferenceExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.RunContext;
import stau.metro.metrics.psi.ClassMembers;
import stau.metro.metrics.psi.ClassTraits;

class LackOfCohesionOfMethodsClassCalculator implements ClassMeasure {
    /**
     * Methods are excluded by name alone, whatever their parameters, so an overload such as
     * toString(int) is dropped as well.
     */
    private static final Set<String> BOILERPLATE = Set.of(
        "toString", "equals", "hashCode", "finalize", "clone", "readObject", "writeObject"
    );

    @Override
    public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
        if (!ClassTraits.isMeasuredClass(aClass)) {
            return;
        }

        final var methods = methods(aClass); // non-constructor, non-boilerplate methods with non-empty bodies
        // Only this class's own getFields count as shared state. A referenced field of another
        // class also resolves to a PsiField but is ignored.
        final var aFields = new HashSet<>(Arrays.asList(aClass.getFields()));

        final int[] parent = new int[methods.size()]; // parent-pointer array for union-find
        for (int i = 0; i < parent.length; i++) {
            parent[i] = i;
        }
        final var methodIndex = new HashMap<PsiMethod, Integer>();
        for (int i = 0; i < methods.size(); i++) {
            methodIndex.put(methods.get(i), i);
        }
        // Maps each field to the first method seen using it. Any later user is merged with that
        // owner, and because union is transitive, every user of the field ends up in one cluster.
        final var fieldOwner = new HashMap<PsiField, Integer>();
        // Every method starts in its own cluster, and each successful merge lowers the count by
        // one. A class with no qualifying method reports 0.
        int clusters = methods.size();

        for (int i = 0; i < methods.size(); i++) {
            // Collecting resolved targets first means a field used many times in one body is
            // handled once.
            final var targets = new HashSet<PsiElement>();
            methods.get(i).getBody().accept(new JavaRecursiveElementWalkingVisitor() {
                @Override
                public void visitReferenceExpression(@NotNull PsiReferenceExpression expression) {
                    // Calling super keeps the walk going into qualifiers and nested expressions,
                    // such as a chained call's receiver.
                    super.visitReferenceExpression(expression);
                    final var target = expression.resolve();
                    if (target != null) {
                        targets.add(target);
                    }
                }
            });
            // Two methods are in the same cluster if they reference the same field of the class, or if a method calls another method of the class directly.
            for (var target : targets) {
                final Integer other;
                if (target instanceof PsiField field && aFields.contains(field)) {
                    // putIfAbsent returns null for the first method to use the field and records
                    // it as owner. A later user gets the owner's index back and is merged with it.
                    other = fieldOwner.putIfAbsent(field, i);
                } else if (target instanceof PsiMethod method) {
                    // The result is null for methods not in the list, such as constructors,
                    // boilerplate, empty bodies or methods of other classes, so no merge happens.
                    // A method referencing itself yields i and merges nothing.
                    other = methodIndex.get(method);
                } else {
                    continue;
                }
                if (other != null) {
                    int a = find(parent, i);
                    int b = find(parent, other);
                    if (a != b) {
                        // Example with m0, m1, m2, where m0 and m2 read field x. clusters starts
                        // at 3. In m2, x returns owner 0, the roots differ, and clusters drops to
                        // 2.
                        parent[a] = b;
                        clusters--;
                    }
                }
            }
        }
        out.value(clusters);
    }

    static List<PsiMethod> methods(@NotNull PsiClass aClass) {
        var methods = new ArrayList<PsiMethod>();
        for (final var method : ClassMembers.declaredMethods(aClass)) {
            final var body = method.getBody();
            // Methods with no body, such as abstract ones, are left out, as are bodies with zero
            // statements. Such methods never form a cluster of their own.
            if (!method.isConstructor() && !BOILERPLATE.contains(method.getName()) && body != null && body.getStatementCount() > 0) {
                methods.add(method);
            }
        }
        return methods;
    }

    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            // Path halving points each visited node at its grandparent, keeping later finds short.
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }
}
