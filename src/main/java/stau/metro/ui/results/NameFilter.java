/*
 * Builds a name predicate that accepts a name when it contains the text, ignoring case, or when a
 * minuscule matcher built from the text matches it.
 */
package stau.metro.ui.results;

import com.intellij.psi.codeStyle.MinusculeMatcher;
import com.intellij.psi.codeStyle.NameUtil;

import java.util.Locale;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Shared name filter syntax: case-insensitive substring or humps-style filtering,
 * so e. g. "MFr" matches "ModuleFragment".
 */
final class NameFilter {
  private NameFilter() { }

  @NotNull
  static Predicate<String> of(@NotNull String text) {
    String lowerText = text.toLowerCase(Locale.ROOT);
    // The leading "*" lets the pattern match anywhere in the name, not only at its start.
    MinusculeMatcher humps = NameUtil.buildMatcher("*" + text).build();
    return name -> name.toLowerCase(Locale.ROOT).contains(lowerText) || humps.matches(name);
  }
}
