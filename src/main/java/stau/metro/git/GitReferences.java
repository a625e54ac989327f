/*
 * Orders branch names for the baseline picker. defaultReference picks one name in three tiers:
 * first by a fixed main-line priority, else the first name that is not the current branch, else
 * whatever single name is left. defaultFirst puts that pick at the front and follows it with every
 * name sorted case-insensitively.
 */
package stau.metro.git;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Which reference to offer first when several branches could serve as the baseline.
 *
 * <p>A well-known main-line branch is preferred; without one, any other branch
 * beats the current one.
 */
final class GitReferences {

  /** In priority order. */
  private static final List<String> MAIN_LINE = List.of(
          "main", "master", "origin/main", "origin/master", "develop", "origin/develop");

  private GitReferences() {
  }

  /**
   * The branch to suggest, or {@code null} when there is none to suggest.
   */
  @Nullable
  static String defaultReference(@NotNull Collection<String> names, @Nullable String currentBranch) {
    // The priority list wins over the order of names: with names [develop, master], "master" is
    // returned.
    for (String candidate : MAIN_LINE) {
      if (names.contains(candidate)) {
        return candidate;
      }
    }
    // Uses the collection's iteration order. With [feature, topic] and current branch "feature",
    // the result is "topic".
    for (String name : names) {
      if (!name.equals(currentBranch)) {
        return name;
      }
    }
    // Only the current branch exists, or nothing: there is no better choice to make.
    return names.isEmpty() ? null : names.iterator().next();
  }

  /**
   * The branches in the order they should be offered: the default first, then the
   * rest sorted case-insensitively.
   */
  @NotNull
  static List<String> defaultFirst(@NotNull Collection<String> names, @Nullable String currentBranch) {
    String first = defaultReference(names, currentBranch);
    // Because the default goes into the set first, it is not added again when the sorted stream
    // reaches it. For example, [topic, main, Alpha] becomes [main, Alpha, topic].
    Set<String> ordered = new LinkedHashSet<>();
    if (first != null) {
      ordered.add(first);
    }
    ordered.addAll(names.stream()
            .sorted(String.CASE_INSENSITIVE_ORDER)
            .toList());
    return new ArrayList<>(ordered);
  }
}
