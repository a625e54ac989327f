/*
 * Counts comment lines and KDoc lines for a Kotlin class, and lists its documentable methods and
 * fields and decides whether each one is documented. ownCommentLines and ownDocLines share one
 * walk in ownLines that only differs by a comment filter, and that walk skips nested classes which
 * KotlinRows gives a row of their own. isDocumented accepts a declaration's own KDoc, or for
 * properties and constructor parameters a matching tag in the KDoc of the enclosing class.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.kotlin.kdoc.parser.KDocKnownTag;
import org.jetbrains.kotlin.kdoc.psi.api.KDoc;
import org.jetbrains.kotlin.kdoc.psi.impl.KDocTag;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtEnumEntry;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtParameter;
import org.jetbrains.kotlin.psi.KtProperty;
import org.jetbrains.kotlin.psi.KtSecondaryConstructor;

import stau.metro.metrics.psi.LineCounts;

/**
 * The comment measures for Kotlin.
 *
 * <p>A class' own comments leave out those of inner classes and objects
 * that have a row of their own.
 */
final class KotlinComments {

  private KotlinComments() {}

  /** Lines of the comments belonging to the class itself. */
  static int ownCommentLines(@NotNull KtClassOrObject aClass) {
    return ownLines(aClass, comment -> true);
  }

  /** Lines of the KDoc comments belonging to the class itself. */
  static int ownDocLines(@NotNull KtClassOrObject aClass) {
    // KDoc is a kind of PsiComment, so this filter keeps only the KDoc comments among those
    // ownLines meets.
    return ownLines(aClass, KDoc.class::isInstance);
  }

  /** The lines of every KDoc comment below {@code element}. */
  static int docLines(@NotNull PsiElement element) {
    // A one-element array lets the anonymous visitor add to the count.
    final int[] lines = {0};
    element.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement visited) {
        if (visited instanceof KDoc doc) {
          // A KDoc is counted whole; its children are not visited.
          lines[0] += LineCounts.countLines(doc);
        } else {
          super.visitElement(visited);
        }
      }
    });
    return lines[0];
  }

  /** Named functions and secondary constructors. */
  @NotNull
  static List<KtDeclaration> documentableMethods(@NotNull KtClassOrObject aClass) {
    List<KtDeclaration> methods = new ArrayList<>();
    for (KtDeclaration declaration : aClass.getDeclarations()) {
      // A named function is kept only when it has a name. Any other declaration is kept only when
      // it is a secondary constructor.
      if (declaration instanceof KtNamedFunction ? ((KtNamedFunction) declaration).getName() != null :
          declaration instanceof KtSecondaryConstructor) {
        methods.add(declaration);
      }
    }
    return methods;
  }

  /**
   * Fields: the constructor properties, the properties of the body and
   * enum entries.
   */
  @NotNull
  static List<KtDeclaration> documentableFields(@NotNull KtClassOrObject aClass) {
    List<KtDeclaration> fields = new ArrayList<>();
    for (KtParameter parameter : aClass.getPrimaryConstructorParameters()) {
      // Only constructor parameters marked val or var declare properties, so plain parameters are
      // skipped.
      if (parameter.hasValOrVar()) {
        fields.add(parameter);
      }
    }
    for (KtDeclaration declaration : aClass.getDeclarations()) {
      if (declaration instanceof KtProperty || declaration instanceof KtEnumEntry) {
        fields.add(declaration);
      }
    }
    return fields;
  }

  /**
   * Whether the declaration has a KDoc of its own or, for a property or
   * constructor parameter, is documented in the KDoc of its owning class.
   */
  static boolean isDocumented(@NotNull KtDeclaration declaration) {
    if (declaration.getDocComment() != null) {
      return true;
    }
    // The owning class' KDoc documents properties with '@property name'
    // and constructor parameters also with '@param name'.
    final String name = declaration.getName();
    // The owner is looked up only for properties and parameters. Every other declaration gets null
    // and so counts as documented only through its own KDoc.
    final KtClassOrObject owner = declaration instanceof KtProperty
        || declaration instanceof KtParameter
        ? PsiTreeUtil.getParentOfType(declaration, KtClassOrObject.class) : null;
    if (name == null || owner == null) {
      return false;
    }
    KDoc classDoc = owner.getDocComment();
    // @property documents both properties and parameters, while @param is accepted for parameters
    // only.
    return classDoc != null && (classDoc.findSectionByTag(KDocKnownTag.PROPERTY, name) != null
        || declaration instanceof KtParameter && hasParamTag(classDoc, name));
  }

  private static boolean hasParamTag(@NotNull KDoc classDoc, @NotNull String name) {
    // Only @param tags in the default section are searched, and the subject name has to match
    // exactly.
    for (KDocTag tag : classDoc.getDefaultSection().findTagsByName("param")) {
      if (name.equals(tag.getSubjectName())) {
        return true;
      }
    }
    return false;
  }

  private static int ownLines(@NotNull KtClassOrObject aClass,
      @NotNull Predicate<PsiComment> counted) {
    // An inner class with a row of its own owns its comments itself.
    Set<KtClassOrObject> inner = Set.copyOf(KotlinRows.innerClassesWithRow(aClass));
    final int[] lines = {0};
    aClass.accept(new PsiRecursiveElementWalkingVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        // A comment is counted whole and its children are not visited, so no part of a KDoc is
        // counted twice.
        if (element instanceof PsiComment comment) {
          if (counted.test(comment)) {
            lines[0] += LineCounts.countLines(comment);
          }
        } else if (!(element instanceof KtClassOrObject nested) || !inner.contains(nested)) {
          super.visitElement(element);
        }
      }
    });
    return lines[0];
  }
}
