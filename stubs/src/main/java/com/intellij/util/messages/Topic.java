/*
 * Stand-in (shadow) for the platform class com.intellij.util.messages.Topic, for running the
 * plug-in without the IDE. It keeps every member of kotlin-compiler's version and adds the marker
 * annotations AppLevel and ProjectLevel, which say on which message bus a topic is used.
 */
package com.intellij.util.messages;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NotNull;

/**
 * A channel on a message bus for the messages of one listener interface.
 *
 * @param <L> the listener interface
 */
public class Topic<L> {
  private final String myDisplayName;
  private final Class<L> myListenerClass;
  private final BroadcastDirection myBroadcastDirection;
  private final boolean myImmediateDelivery;

  public Topic(@NotNull String displayName, @NotNull Class<L> listenerClass) {
    this(displayName, listenerClass, BroadcastDirection.TO_CHILDREN);
  }

  public Topic(@NotNull Class<L> listenerClass) {
    this(listenerClass.getSimpleName(), listenerClass, BroadcastDirection.TO_CHILDREN);
  }

  public Topic(@NotNull Class<L> listenerClass, @NotNull BroadcastDirection broadcastDirection) {
    this(listenerClass.getSimpleName(), listenerClass, broadcastDirection);
  }

  public Topic(@NotNull Class<L> listenerClass, @NotNull BroadcastDirection broadcastDirection, boolean immediateDelivery) {
    myDisplayName = listenerClass.getSimpleName();
    myListenerClass = listenerClass;
    myBroadcastDirection = broadcastDirection;
    myImmediateDelivery = immediateDelivery;
  }

  public Topic(@NotNull String displayName, @NotNull Class<L> listenerClass, @NotNull BroadcastDirection broadcastDirection) {
    myDisplayName = displayName;
    myListenerClass = listenerClass;
    myBroadcastDirection = broadcastDirection;
    myImmediateDelivery = false;
  }

  public @NotNull String getDisplayName() {
    return myDisplayName;
  }

  public @NotNull Class<L> getListenerClass() {
    return myListenerClass;
  }

  @Override
  public String toString() {
    return "Topic('" + myDisplayName + "'"
        + (myBroadcastDirection == BroadcastDirection.NONE ? "" : ", direction=" + myBroadcastDirection)
        + (myImmediateDelivery ? ", immediateDelivery" : "")
        + ", listenerClass=" + myListenerClass + ")";
  }

  public static <L> @NotNull Topic<L> create(@NotNull String displayName, @NotNull Class<L> listenerClass) {
    return new Topic<>(displayName, listenerClass);
  }

  public @NotNull BroadcastDirection getBroadcastDirection() {
    return myBroadcastDirection;
  }

  public boolean isImmediateDelivery() {
    return myImmediateDelivery;
  }

  /**
   * To which other buses (children or parent of the publishing bus) a message goes as well.
   */
  public enum BroadcastDirection {
    TO_CHILDREN, TO_DIRECT_CHILDREN, NONE, TO_PARENT
  }

  /**
   * Marks a topic used on the application's bus.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface AppLevel {
  }

  /**
   * Marks a topic used on a project's bus.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface ProjectLevel {
  }
}
