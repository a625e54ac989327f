/*
 * Stand-in for the platform class com.intellij.openapi.ui.popup.BalloonBuilder, for running the
 * plug-in without the IDE. Collects the settings of a Balloon.
 */
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.ui.MessageType;

import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Builds a balloon. */
public final class BalloonBuilder {
  private final String html;
  private final MessageType type;
  private final HyperlinkListener listener;
  private long fadeoutTime;

  BalloonBuilder(@NotNull String html, @NotNull MessageType type, @Nullable HyperlinkListener listener) {
    this.html = html;
    this.type = type;
    this.listener = listener;
  }

  /** After how many milliseconds the balloon goes away; 0 keeps it until clicked. */
  public @NotNull BalloonBuilder setFadeoutTime(long fadeoutTime) {
    this.fadeoutTime = fadeoutTime;
    return this;
  }

  public @NotNull Balloon createBalloon() {
    return new Balloon(html, type, listener, fadeoutTime);
  }
}
