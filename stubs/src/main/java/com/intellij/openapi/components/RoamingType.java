/*
 * Stand-in for the platform enum com.intellij.openapi.components.RoamingType, for running the
 * plug-in without the IDE. The stand-in stores every state locally; the type is only recorded.
 */
package com.intellij.openapi.components;

/**
 * Whether a stored state is shared between machines.
 */
public enum RoamingType {
  DISABLED, LOCAL, DEFAULT
}
