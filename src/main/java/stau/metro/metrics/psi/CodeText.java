/*
 * Gives the text of a piece of code without its layout: the leaves of the element in order,
 * whitespace and comments dropped. One space is put back between two leaves only where both
 * sides are word characters, so "1 shl 2" stays apart from an identifier "1shl2", while
 * "a . b", "a.b" and the same with a comment inside all read "a.b".
 */
package stau.metro.metrics.psi;

import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;

import org.jetbrains.annotations.NotNull;

/**
 * The text of code regardless of how it is laid out, so the same code written with other spacing,
 * line breaks or comments gives the same string.
 */
public final class CodeText {

  private CodeText() {
  }

  /** The element's text without whitespace and comments. */
  public static @NotNull String withoutLayout(@NotNull PsiElement element) {
    StringBuilder text = new StringBuilder();
    PsiTreeWalk.walk(element, part -> {
      if (part instanceof PsiWhiteSpace || part instanceof PsiComment) {
        return false;
      }
      if (part.getFirstChild() != null) {
        return true;
      }
      String token = part.getText();
      // Only leaves add text; a string literal is one leaf and so keeps its inner spaces.
      if (token != null && !token.isEmpty()) {
        if (!text.isEmpty() && isWord(text.charAt(text.length() - 1)) && isWord(token.charAt(0))) {
          text.append(' ');
        }
        text.append(token);
      }
      return false;
    });
    return text.toString();
  }

  private static boolean isWord(char aChar) {
    return Character.isJavaIdentifierPart(aChar);
  }
}
