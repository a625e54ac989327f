/*
 * Stand-in for the platform class com.intellij.openapi.actionSystem.PlatformDataKeys, for running the
 * plug-in without the IDE. Data keys of the user interface: the copy provider of the focused
 * component and the component an action was invoked from.
 */
package com.intellij.openapi.actionSystem;

import com.intellij.ide.CopyProvider;

import java.awt.Component;

/** Data keys of the user interface. */
public class PlatformDataKeys extends CommonDataKeys {
  public static final DataKey<CopyProvider> COPY_PROVIDER = DataKey.create("copyProvider");
  public static final DataKey<Component> CONTEXT_COMPONENT = DataKey.create("contextComponent");

  protected PlatformDataKeys() {
  }
}
