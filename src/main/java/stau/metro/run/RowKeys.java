/*
 * String helpers for row keys that carry an optional trailing " [qualifier]" suffix, and for
 * choosing qualifiers that tell apart rows whose origins differ. qualified appends the suffix.
 * qualifierStart finds where the suffix begins, and plain and qualifierOf split the key at that
 * index. qualifiers chooses, for each origin, the shortest form that no other origin shares, and
 * gives every origin the full form if two choices still clash.
 */
package stau.metro.run;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Builds and decomposes measurement row keys.
 *
 * <p>Rows are keyed by element identifier. Keys can be further qualified by a suffix (built by
 * {@link #qualified}), and {@link #plain} strips it.
 */
public final class RowKeys {

  private static final String OPEN = " [";

  private static final String SEPARATOR = ", ";

  private RowKeys() {
  }

  /** Builds a qualified row key, e.g. {@code qualified("foo.Bar", "java")} = {@code "foo.Bar [java]"}. */
  @NotNull
  public static String qualified(@NotNull String key, @NotNull String qualifier) {
    return key + OPEN + qualifier + "]";
  }

  /** Returns the index of the qualifier part in {@code key} ({@code key.length()} if there is none). */
  public static int qualifierStart(@NotNull String key) {
    // Without a closing bracket the key has no qualifier. For example, "a.B" gives 3, and "a[0]"
    // also gives its full length because it contains no " [".
    if (!key.endsWith("]")) {
      return key.length();
    }
    // The last " [" is used, so "f [a] [core]" splits before " [core]".
    int open = key.lastIndexOf(OPEN);
    return open < 0 ? key.length() : open;
  }

  /** Returns the key without a trailing qualifier part. */
  @NotNull
  public static String plain(@NotNull String key) {
    // For example, plain("foo.Bar [java]") returns "foo.Bar".
    return key.substring(0, qualifierStart(key));
  }

  /**
   * Returns the qualifier part of {@code key} including the leading space and the brackets,
   * or {@code ""}.
   */
  @NotNull
  public static String qualifierOf(@NotNull String key) {
    // For example, qualifierOf("foo.Bar [java]") returns " [java]".
    return key.substring(qualifierStart(key));
  }

  /**
   * The readable, unambiguous qualifier of each of {@code origins}, keyed by the origin.
   * The module alone is preferred, then module and source root, then module, source root and
   * path; if any two qualifiers still coincide, all origins get the full form.
   */
  @NotNull
  public static Map<RowOrigin, String> qualifiers(@NotNull Collection<RowOrigin> origins) {
    // LinkedHashMap to ensure the deterministic output ordering
    Map<RowOrigin, String> qualifiers = new LinkedHashMap<>();
    for (var origin : origins) {
      qualifiers.put(origin, qualifier(origin, origins));
    }
    // Fall back to the full form if any two qualifiers coincide
    if (new HashSet<>(qualifiers.values()).size() < qualifiers.size()) {
      qualifiers.replaceAll((origin, qualifier) ->
          join(origin.module(), origin.sourceRoot(), origin.path()));
    }
    return qualifiers;
  }

  /**
   * The most readable qualifier of {@code origin} that is unambiguous among {@code origins}.
   */
  private static String qualifier(RowOrigin origin, Collection<RowOrigin> origins) {
    Set<String> modules = new HashSet<>();
    Set<List<String>> roots = new HashSet<>();
    for (var other : origins) {
      // Skipping equal origins keeps duplicate entries from making an origin ambiguous with
      // itself.
      if (!other.equals(origin)) {
        modules.add(other.module());
        roots.add(rootOf(other));
      }
    }
    // A null module is never chosen on its own. Such an origin falls through to the root or the
    // full form.
    if (origin.module() != null && !modules.contains(origin.module())) {
      return origin.module();
    }
    if (origin.sourceRoot() != null && !roots.contains(rootOf(origin))) {
      return join(origin.module(), origin.sourceRoot());
    }
    return join(origin.module(), origin.sourceRoot(), origin.path());
  }

  private static List<String> rootOf(RowOrigin origin) {
    // A list compares the pairs part by part, so ("a, b", null) and ("a", "b") stay distinct.
    // ArrayList also accepts the null parts.
    List<String> root = new ArrayList<>(2);
    root.add(origin.module());
    root.add(origin.sourceRoot());
    return root;
  }

  /** Joins the non-null {@code parts}, e.g. {@code join("core", "main") = "core, main"}. */
  private static String join(String... parts) {
    List<String> present = new ArrayList<>(parts.length);
    for (var part : parts) {
      if (part != null) {
        present.add(part);
      }
    }
    // When every part is null, the result is "".
    return String.join(SEPARATOR, present);
  }
}
