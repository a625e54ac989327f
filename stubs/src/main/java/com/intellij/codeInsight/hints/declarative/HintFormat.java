/*
 * Stand-in for the platform's declarative HintFormat, for running the plug-in without the IDE: how
 * a hint is drawn. The stand-in knows only the default format, reached as Kotlin code would be from
 * Java, through HintFormat.Companion.getDefault().
 */
package com.intellij.codeInsight.hints.declarative;

import org.jetbrains.annotations.NotNull;

/**
 * The look of a hint (colours, font size, margins); only the default exists here.
 */
public final class HintFormat {

  /** Kotlin's companion object, holding the default format. */
  public static final Companion Companion = new Companion();

  private static final HintFormat DEFAULT = new HintFormat();

  private HintFormat() {
  }

  @Override
  public String toString() {
    return "HintFormat.default";
  }

  /**
   * The companion of {@link HintFormat}.
   */
  public static final class Companion {

    private Companion() {
    }

    /** The format hints have unless they ask for another. */
    @NotNull
    public HintFormat getDefault() {
      return DEFAULT;
    }
  }
}
