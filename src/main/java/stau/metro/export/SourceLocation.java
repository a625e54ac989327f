/*
 * A measured element's source position, checked on construction so that every instance has a
 * non-empty, non-absolute path and a line range that starts at 1 or later and does not end before
 * it starts.
 */
package stau.metro.export;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Where a measured element lives in the sources: the file, as a path relative to the project
 * root, and the span of its lines, both 1-based and inclusive (a single line has
 * {@code startLine == endLine}).
 */
public record SourceLocation(@NonNls @NotNull String path, int startLine, int endLine) {

  public SourceLocation(@NonNls @NotNull String path, int startLine, int endLine) {
    if (path.isEmpty() || path.startsWith("/")) {
      throw new IllegalArgumentException("Not a path relative to the project root: " + path);
    }
    // E.g. lines (3, 3) are accepted, while (0, 2) and (5, 4) throw.
    if (startLine < 1 || endLine < startLine) {
      throw new IllegalArgumentException("Not a range of lines: " + startLine + "-" + endLine);
    }
    this.path = path;
    this.startLine = startLine;
    this.endLine = endLine;
  }

  @NonNls
  public @NotNull String path() {
    return path;
  }
}
