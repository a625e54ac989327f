/*
 * Stand-in for the platform annotation com.intellij.openapi.components.State, for running the
 * plug-in without the IDE. The stand-in host reads name and storages to find where a
 * PersistentStateComponent's state is kept.
 */
package com.intellij.openapi.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the state of a persistent component and its storage files.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface State {

  /**
   * The component's name in the storage file.
   */
  String name();

  /**
   * The files the state is kept in; the first one is used.
   */
  Storage[] storages() default {};
}
