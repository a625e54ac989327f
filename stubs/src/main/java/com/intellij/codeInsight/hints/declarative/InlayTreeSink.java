/*
 * Stand-in for the platform's declarative InlayTreeSink, for running the plug-in without the IDE:
 * what a collector adds its hints to and asks whether a hint option is on. standin.InlayHints
 * implements it.
 */
package com.intellij.codeInsight.hints.declarative;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Receives the hints of one collection run.
 */
public interface InlayTreeSink {

  /**
   * Adds a hint at {@code position}; {@code builder} fills in its presentation.
   */
  void addPresentation(@NotNull InlayPosition position, @Nullable List<InlayPayload> payloads,
          @Nullable String tooltip, @NotNull HintFormat hintFormat,
          @NotNull Function1<? super PresentationTreeBuilder, Unit> builder);

  /**
   * Runs {@code block} only when the provider's option {@code optionId} is enabled.
   */
  void whenOptionEnabled(@NotNull String optionId, @NotNull Function0<Unit> block);
}
