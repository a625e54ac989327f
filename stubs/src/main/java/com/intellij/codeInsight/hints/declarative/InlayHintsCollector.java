/*
 * Stand-in for the platform's declarative InlayHintsCollector, for running the plug-in without the
 * IDE: the common type of the collectors a provider returns (here only OwnBypassCollector).
 */
package com.intellij.codeInsight.hints.declarative;

/**
 * Collects the hints of one file into an {@link InlayTreeSink}.
 */
public interface InlayHintsCollector {
}
