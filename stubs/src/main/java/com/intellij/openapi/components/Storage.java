/*
 * Stand-in for the platform annotation com.intellij.openapi.components.Storage, for running the
 * plug-in without the IDE. value is the file name: under the config directory's options/ for an
 * application component, under the project's .idea/ for a project component.
 */
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A storage file of a persistent component's state.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Storage {

  /**
   * The file name.
   */
  String value() default "";

  /**
   * Whether the file is shared between machines.
   */
  RoamingType roamingType() default RoamingType.DEFAULT;
}
