/*
 * Stand-in for the platform class com.intellij.psi.codeStyle.MinusculeMatcher, for running the
 * plug-in without the IDE. Matches names against a camel-hump pattern: each pattern letter either
 * continues the current word of the name or starts at a later word start (an upper-case letter
 * after a lower-case one, the last capital before lower case in an acronym, a digit run, a letter
 * after a separator). Upper-case pattern letters must fall on word starts; lower-case ones match
 * either case. Without a leading '*' the pattern must start at the name's first word, with one at
 * any word start; spaces in the pattern only separate words.
 */
package com.intellij.psi.codeStyle;

import org.jetbrains.annotations.NotNull;

/** A camel-hump name matcher. */
public final class MinusculeMatcher {
  private final String pattern;
  private final boolean anywhere;

  MinusculeMatcher(@NotNull String pattern) {
    String trimmed = pattern;
    boolean star = false;
    while (trimmed.startsWith("*")) {
      trimmed = trimmed.substring(1);
      star = true;
    }
    this.pattern = trimmed.replace(" ", "").replace("*", "");
    this.anywhere = star;
  }

  public @NotNull String getPattern() {
    return (anywhere ? "*" : "") + pattern;
  }

  /** Whether {@code name} matches the pattern. */
  public boolean matches(@NotNull String name) {
    if (pattern.isEmpty()) {
      return true;
    }
    boolean[] wordStart = new boolean[name.length()];
    for (int i = 0; i < name.length(); i++) {
      wordStart[i] = isWordStart(name, i);
    }
    Boolean[][] memo = new Boolean[pattern.length()][name.length()];
    for (int start = 0; start < name.length() && (start == 0 || anywhere); start++) {
      if (wordStart[start] && matchesAt(name, wordStart, 0, start, memo)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether pattern[p..] matches with pattern[p] at name[n]: the letters are equal (an upper-case
   * pattern letter only at a word start) and the rest matches from the next letter or from a
   * later word start.
   */
  private boolean matchesAt(@NotNull String name, boolean @NotNull [] wordStart, int p, int n,
                            Boolean @NotNull [] @NotNull [] memo) {
    if (memo[p][n] != null) {
      return memo[p][n];
    }
    char c = pattern.charAt(p);
    boolean result = Character.toLowerCase(c) == Character.toLowerCase(name.charAt(n))
        && (!Character.isUpperCase(c) || wordStart[n]);
    if (result && p + 1 < pattern.length()) {
      result = false;
      for (int next = n + 1; !result && next < name.length(); next++) {
        if (next == n + 1 || wordStart[next]) {
          result = matchesAt(name, wordStart, p + 1, next, memo);
        }
      }
    }
    memo[p][n] = result;
    return result;
  }

  private static boolean isWordStart(@NotNull String name, int i) {
    if (i == 0) {
      return true;
    }
    char c = name.charAt(i);
    char previous = name.charAt(i - 1);
    if (!Character.isLetterOrDigit(previous)) {
      return Character.isLetterOrDigit(c);
    }
    if (Character.isDigit(c)) {
      return !Character.isDigit(previous);
    }
    if (Character.isUpperCase(c)) {
      return !Character.isUpperCase(previous)
          || i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
    }
    return Character.isLetter(c) && Character.isDigit(previous);
  }

  @Override
  public String toString() {
    return "MinusculeMatcher(" + getPattern() + ")";
  }
}
