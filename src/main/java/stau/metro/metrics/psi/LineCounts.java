/*
 * Counts the lines of PSI elements. A line counts when it holds a character other than a space, a
 * tab or a carriage return, so blank lines never count and CRLF text counts like LF text. The
 * comment-only count walks the element's leaves in order with a Marks cursor that sets one bit
 * per line in a code set and a comment set; comment-only lines are the comment set less the code
 * set. Elements left out (inner classes with rows of their own) are passed over unmarked, their
 * line breaks still advancing the cursor.
 */
package stau.metro.metrics.psi;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.javadoc.PsiDocComment;

import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Line counts of elements: all lines holding text, comment lines, and lines holding comment text
 * but no code.
 */
public final class LineCounts {

  private LineCounts() {
  }

  /**
   * The lines of the element that hold text, code or comment: a comment spanning three lines
   * counts 3, and an element of whitespace only counts 0.
   */
  public static int countLines(@NotNull PsiElement element) {
    return countLinesOutside(element, List.of());
  }

  /**
   * The lines of the element that hold text outside the given elements inside it: the lines of a
   * class without those of some of its inner classes. A line shared with a left-out element
   * counts when the rest of it holds text.
   */
  public static int countLinesOutside(@NotNull PsiElement element,
                                      @NotNull Collection<? extends PsiElement> excluded) {
    String text = element.getText();
    if (text == null) {
      return 0;
    }
    BitSet hidden = new BitSet(text.length());
    int base = element.getTextRange().getStartOffset();
    for (PsiElement each : excluded) {
      // The ranges are taken relative to the element's text; an element outside it hides
      // nothing.
      int start = Math.max(0, each.getTextRange().getStartOffset() - base);
      int end = Math.min(text.length(), each.getTextRange().getEndOffset() - base);
      if (start < end) {
        hidden.set(start, end);
      }
    }
    int lines = 0;
    boolean holdsText = false;
    for (int i = 0; i < text.length(); i++) {
      char aChar = text.charAt(i);
      if (aChar == '\n') {
        if (holdsText) {
          lines++;
        }
        holdsText = false;
      } else if (!hidden.get(i) && !isBlank(aChar)) {
        holdsText = true;
      }
    }
    return holdsText ? lines + 1 : lines;
  }

  /** The lines of the class without those of its inner classes. */
  public static int countLinesWithoutInnerClasses(@NotNull PsiClass aClass) {
    // The same classes are left out as in CurrentFileCache.commentOnlyLinesWithoutInnerClasses,
    // so the two counts cover the same lines.
    return countLinesOutside(aClass, List.of(aClass.getInnerClasses()));
  }

  /**
   * The lines of every comment inside the element, each comment counted whole by
   * {@link #countLines}; two comments on one line count that line twice.
   */
  public static int countCommentLines(@NotNull PsiElement element) {
    return commentLines(element, comment -> true, nothing -> false);
  }

  /** The lines of the comments that belong to the class itself, not to its inner classes. */
  public static int countOwnCommentLines(@NotNull PsiClass aClass) {
    Set<PsiClass> inner = Set.of(aClass.getInnerClasses());
    return commentLines(aClass, comment -> true, inner::contains);
  }

  /** The lines of the Javadoc comments that belong to the class itself, not to its inner classes. */
  public static int countOwnJavadocLines(@NotNull PsiClass aClass) {
    Set<PsiClass> inner = Set.of(aClass.getInnerClasses());
    return commentLines(aClass, PsiDocComment.class::isInstance, inner::contains);
  }

  /**
   * The lines holding comment text and no code: {@code // note} alone counts, {@code x = 1 //
   * note} does not.
   */
  public static int countCommentOnlyLines(@NotNull PsiElement element) {
    return countCommentOnlyLines(element, nothing -> false);
  }

  /**
   * The lines holding comment text and no code, leaving out the elements inside {@code element}
   * that {@code excluded} accepts, with everything below them.
   */
  public static int countCommentOnlyLines(@NotNull PsiElement element,
                                          @NotNull Predicate<? super PsiElement> excluded) {
    Marks marks = new Marks();
    PsiTreeWalk.walk(element, part -> {
      if (part != element && excluded.test(part)) {
        marks.pass(part, null);
        return false;
      }
      // A comment is marked whole and not entered, so the tokens of a doc comment never count
      // as code.
      if (part instanceof PsiComment) {
        marks.pass(part, marks.comments);
        return false;
      }
      if (part.getFirstChild() == null) {
        marks.pass(part, marks.code);
        return false;
      }
      return true;
    });
    BitSet only = (BitSet) marks.comments.clone();
    only.andNot(marks.code);
    return only.cardinality();
  }

  private static int commentLines(PsiElement element, Predicate<PsiComment> counted,
                                  Predicate<PsiElement> excluded) {
    int[] lines = {0};
    PsiTreeWalk.walk(element, part -> {
      if (part != element && excluded.test(part)) {
        return false;
      }
      if (part instanceof PsiComment comment) {
        // Counted whole and not entered, so no part of a doc comment is counted twice.
        if (counted.test(comment)) {
          lines[0] += countLines(comment);
        }
        return false;
      }
      return true;
    });
    return lines[0];
  }

  private static boolean isBlank(char aChar) {
    return aChar == ' ' || aChar == '\t' || aChar == '\r';
  }

  /**
   * Follows the leaves of a walk in text order and marks, per line, whether it holds code or
   * comment characters.
   */
  private static final class Marks {
    final BitSet code = new BitSet();
    final BitSet comments = new BitSet();
    private int line = 0;

    /** Moves over the element's text, marking its non-blank lines in {@code lines} if given. */
    void pass(@NotNull PsiElement element, @Nullable BitSet lines) {
      String text = element.getText();
      if (text == null) {
        return;
      }
      for (int i = 0; i < text.length(); i++) {
        char aChar = text.charAt(i);
        if (aChar == '\n') {
          line++;
        } else if (lines != null && !isBlank(aChar)) {
          lines.set(line);
        }
      }
    }
  }
}
