/*
 * Stand-in for the platform class com.intellij.psi.codeStyle.NameUtil, for running the plug-in
 * without the IDE. Builds camel-hump name matchers.
 */
package com.intellij.psi.codeStyle;

import org.jetbrains.annotations.NotNull;

/** Name matching helpers. */
public final class NameUtil {
  private NameUtil() {
  }

  /** A builder of a matcher for {@code pattern} (a leading '*' lets it match from any word). */
  public static @NotNull MatcherBuilder buildMatcher(@NotNull String pattern) {
    return new MatcherBuilder(pattern);
  }

  /** Builds a MinusculeMatcher. */
  public static final class MatcherBuilder {
    private final String pattern;

    MatcherBuilder(@NotNull String pattern) {
      this.pattern = pattern;
    }

    public @NotNull MinusculeMatcher build() {
      return new MinusculeMatcher(pattern);
    }
  }
}
