/*
 * Stand-in for the platform interface com.intellij.openapi.roots.ModuleRootListener, for running
 * the plug-in without the IDE. The stand-in's module roots never change while a project is open,
 * so nothing is published on this topic.
 */
package com.intellij.openapi.roots;

import com.intellij.util.messages.Topic;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

/**
 * Hears changes of the module roots of a project.
 */
public interface ModuleRootListener extends EventListener {
  @Topic.ProjectLevel
  Topic<ModuleRootListener> TOPIC = new Topic<>(ModuleRootListener.class, Topic.BroadcastDirection.TO_DIRECT_CHILDREN);

  default void rootsChanged(@NotNull ModuleRootEvent event) {
  }
}
