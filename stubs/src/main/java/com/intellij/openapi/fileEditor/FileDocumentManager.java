/*
 * Stand-in (shadow) for the platform class com.intellij.openapi.fileEditor.FileDocumentManager, for
 * running the plug-in without the IDE. It keeps every member of kotlin-compiler's version and adds
 * saveAllDocuments, which saves the unsaved documents of the open projects' files.
 */
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiManagerEx;
import com.intellij.util.concurrency.ThreadingAssertions;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.ProjectModel;

/**
 * Maps files to their documents and saves documents.
 */
public abstract class FileDocumentManager {

  public FileDocumentManager() {
  }

  public static @NotNull FileDocumentManager getInstance() {
    return ApplicationManager.getApplication().getService(FileDocumentManager.class);
  }

  public abstract @Nullable Document getDocument(@NotNull VirtualFile file);

  /**
   * The file's document; called in a read action.
   */
  public @Nullable Document getDocument(@NotNull VirtualFile file, @NotNull Project preferredProject) {
    ThreadingAssertions.softAssertReadAccess();
    return getDocument(file);
  }

  public abstract @Nullable Document getCachedDocument(@NotNull VirtualFile file);

  public abstract @Nullable VirtualFile getFile(@NotNull Document document);

  /**
   * Saves every unsaved document of a file in an open project.
   */
  public void saveAllDocuments() {
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      for (VirtualFile file : ProjectModel.of(project).contentFiles()) {
        Document document = getCachedDocument(file);
        if (document != null && isDocumentUnsaved(document)) {
          saveDocument(document);
        }
      }
    }
  }

  public abstract void saveDocument(@NotNull Document document);

  public abstract void saveDocumentAsIs(@NotNull Document document);

  public abstract boolean isDocumentUnsaved(@NotNull Document document);

  public abstract void reloadFromDisk(@NotNull Document document, @Nullable Project project);

  public abstract @NotNull String getLineSeparator(@Nullable VirtualFile file, @Nullable Project project);

  /**
   * The stand-in keeps no per-type document state, so there is nothing to reload.
   */
  public void reloadFileTypes(@NotNull Set<FileType> fileTypes) {
  }

  /**
   * The view provider an open project has cached for the file, or null.
   */
  public @Nullable FileViewProvider findCachedPsiInAnyProject(@NotNull VirtualFile file) {
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      if (PsiManager.getInstance(project) instanceof PsiManagerEx manager) {
        FileViewProvider provider = manager.getFileManager().findCachedViewProvider(file);
        if (provider != null) {
          return provider;
        }
      }
    }
    return null;
  }
}
