/*
 * Stand-in for the platform class com.intellij.openapi.actionSystem.CommonDataKeys, for running the
 * plug-in without the IDE. The keys of the values most actions read from a data context.
 */
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiFile;

/** Common data keys. */
public class CommonDataKeys {
  public static final DataKey<Editor> EDITOR = DataKey.create("editor");
  public static final DataKey<Project> PROJECT = DataKey.create("project");
  public static final DataKey<Navigatable> NAVIGATABLE = DataKey.create("Navigatable");
  public static final DataKey<Navigatable[]> NAVIGATABLE_ARRAY = DataKey.create("NavigatableArray");
  public static final DataKey<PsiFile> PSI_FILE = DataKey.create("psi.File");
  public static final DataKey<VirtualFile> VIRTUAL_FILE = DataKey.create("virtualFile");

  protected CommonDataKeys() {
  }
}
