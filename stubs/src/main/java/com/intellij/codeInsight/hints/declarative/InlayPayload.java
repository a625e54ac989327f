/*
 * Stand-in for the platform's declarative InlayPayload, for running the plug-in without the IDE:
 * the type of the extra data a hint can carry. The plug-in passes none, so the stand-in has no
 * instances.
 */
package com.intellij.codeInsight.hints.declarative;

/**
 * Named data attached to a hint.
 */
public final class InlayPayload {

  private InlayPayload() {
  }
}
