/*
 * Stand-in for the platform class com.intellij.util.OpenSourceUtil, for running the plug-in without
 * the IDE. Navigates to each of the given places that can be navigated to; only the last one takes
 * the focus.
 */
package com.intellij.util;

import com.intellij.pom.Navigatable;

import org.jetbrains.annotations.Nullable;

/** Opens places in the editor. */
public final class OpenSourceUtil {
  private OpenSourceUtil() {
  }

  public static void navigate(boolean requestFocus, Navigatable @Nullable ... navigatables) {
    if (navigatables == null) {
      return;
    }
    int last = -1;
    for (int i = 0; i < navigatables.length; i++) {
      if (navigatables[i] != null && navigatables[i].canNavigate()) {
        last = i;
      }
    }
    for (int i = 0; i <= last; i++) {
      if (navigatables[i] != null && navigatables[i].canNavigate()) {
        navigatables[i].navigate(requestFocus && i == last);
      }
    }
  }
}
