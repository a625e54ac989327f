/*
 * Stand-in for the platform's declarative InlayActionData, for running the plug-in without the IDE:
 * the type of the click action of a hint's text. The plug-in passes none, so the stand-in has no
 * instances.
 */
package com.intellij.codeInsight.hints.declarative;

/**
 * What a click on a part of a hint does.
 */
public final class InlayActionData {

  private InlayActionData() {
  }
}
