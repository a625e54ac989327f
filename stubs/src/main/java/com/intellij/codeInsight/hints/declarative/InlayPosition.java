/*
 * Stand-in for the platform's declarative InlayPosition, for running the plug-in without the IDE:
 * the common type of the places a hint can go (here only AboveLineIndentedPosition).
 */
package com.intellij.codeInsight.hints.declarative;

/**
 * Where in the editor a hint is placed.
 */
public interface InlayPosition {
}
