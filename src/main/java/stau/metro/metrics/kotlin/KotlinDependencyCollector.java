/*
 * Registers every class in a Kotlin file with a dependency sink, then records each class-to-class
 * use found in its code. collect first passes all class nodes from KotlinGraph.nodes to
 * addNamedClass, so a class with no uses is still registered. It then walks each top-level
 * declaration with a recursive visitor that hands reference-eligible elements to addUses. addUses
 * resolves the element's targets, finds its enclosing class node and adds one use for each class
 * of each target.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.kotlin.kdoc.psi.api.KDoc;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtFile;
import org.jetbrains.kotlin.psi.KtTypeAlias;

import stau.metro.core.DependencySink;

/**
 * Feeds one Kotlin file's usages into a {@link stau.metro.core.DependencySink}.
 *
 * <p>Every class from {@link KotlinGraph} is added as a named class. Every
 * {@linkplain KotlinTargets#canHaveReferences reference-eligible} node outside KDoc and type aliases
 * adds a use from its enclosing class to the classes of its {@linkplain KotlinTargets#of semantic
 * targets}, as given by {@link KotlinGraph#classesOf}.
 */
final class KotlinDependencyCollector {

  private KotlinDependencyCollector() {
  }

  static void collect(@NotNull final KtFile file, @NotNull final DependencySink sink) {
    KotlinGraph.nodes(file).values().forEach(sink::addNamedClass);
    final PsiRecursiveElementWalkingVisitor visitor = new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(@NotNull final PsiElement element) {
        // Returning before super.visitElement prunes the whole KDoc subtree, so names mentioned
        // only in documentation never produce uses.
        if (element instanceof KDoc) {
          return;
        }
        if (KotlinTargets.canHaveReferences(element)) {
          addUses(element, sink);
        }
        super.visitElement(element);
      }
    };
    for (final KtDeclaration declaration : file.getDeclarations()) {
      // Type aliases are skipped as whole declarations, so nothing inside an alias is attributed
      // to any class here.
      if (!(declaration instanceof KtTypeAlias)) {
        declaration.accept(visitor);
      }
    }
  }

  private static void addUses(final PsiElement element, final DependencySink sink) {
    final List<PsiElement> targets = KotlinTargets.of(element);
    if (targets.isEmpty()) {
      return;
    }
    final PsiClass dependent = KotlinGraph.nodeOf(element);
    // An element without an enclosing class node contributes no uses; the graph is queried for it
    // only after targets were found.
    if (dependent == null) {
      return;
    }
    for (final PsiElement target : targets) {
      // One use is added for each class of each target, so an element with several targets adds
      // several pairs; this method does not deduplicate, and a repeated occurrence adds the same
      // pair again.
      for (final PsiClass used : KotlinGraph.classesOf(target)) {
        sink.addUse(dependent, used);
      }
    }
  }
}
