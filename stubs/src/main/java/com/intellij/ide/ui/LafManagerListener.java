/*
 * Stand-in for the platform interface com.intellij.ide.ui.LafManagerListener, for running the
 * plug-in without the IDE. Hears a change of look and feel on the application's message bus
 * (the stand-in window never switches the look and feel, so nothing publishes one).
 */
package com.intellij.ide.ui;

import com.intellij.util.messages.Topic;

import javax.swing.LookAndFeel;

import org.jetbrains.annotations.NotNull;

/** Listens to changes of the look and feel. */
@FunctionalInterface
public interface LafManagerListener {
  Topic<LafManagerListener> TOPIC = new Topic<>("LafManagerListener", LafManagerListener.class);

  /** After the look and feel changed; in the stand-in the argument is the new look and feel. */
  void lookAndFeelChanged(@NotNull LookAndFeel lookAndFeel);
}
