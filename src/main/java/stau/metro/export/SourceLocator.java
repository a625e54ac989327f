package stau.metro.export;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.MetricLevel;

/**
 * Locates the measured elements of a run in the sources: where a class is, and where a method is.
 */
@FunctionalInterface
public interface SourceLocator {

  /** Locates nothing. */
  SourceLocator NONE = (level, element) -> null;

  /**
   * The source location of the {@code element} of the given {@code level}, or {@code null} when
   * that element has no source where this locator looks.
   */
  @Nullable
  SourceLocation locate(@NotNull MetricLevel level, @NotNull String element);
}
