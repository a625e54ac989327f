/*
 * Stand-in (shadow) for the platform annotation com.intellij.openapi.components.Service, for
 * running the plug-in without the IDE. kotlin-compiler's version has no elements; this one adds
 * value() and the Level enum. The stand-in host creates such "light" services on first request.
 */
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a light service: created on the first getService call, without a descriptor entry.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Service {

  /**
   * The levels the service exists on; none means the application.
   */
  Level[] value() default {};

  /**
   * Where a light service lives.
   */
  enum Level {
    APP, PROJECT
  }
}
