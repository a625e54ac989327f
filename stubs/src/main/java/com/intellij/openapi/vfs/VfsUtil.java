/*
 * Stand-in for the platform class com.intellij.openapi.vfs.VfsUtil, for running the plug-in without
 * the IDE. It extends the jar's VfsUtilCore. The core's local file system reads the disk anew, but
 * the open projects keep the PSI of files they have parsed: a refresh drops that PSI for the given
 * files (and, recursively, for the files under them) with their documents, and the resolve and
 * class caches that may still hold their old classes, so the next look-up parses what is on disk.
 */
package com.intellij.openapi.vfs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiManagerEx;
import com.intellij.psi.impl.PsiModificationTrackerImpl;
import com.intellij.psi.impl.file.impl.FileManager;

import org.jetbrains.annotations.NotNull;

/**
 * File helpers.
 */
public final class VfsUtil extends VfsUtilCore {
  private VfsUtil() {
  }

  /**
   * Marks the files dirty and refreshes them: the open projects forget the PSI parsed from them and
   * the caches that may hold it.
   */
  public static void markDirtyAndRefresh(boolean async, boolean recursive, boolean reloadChildren, @NotNull VirtualFile... files) {
    ApplicationManager.getApplication().runWriteAction(() -> {
      for (Project project : ProjectManager.getInstance().getOpenProjects()) {
        if (!(PsiManager.getInstance(project) instanceof PsiManagerEx manager)) {
          continue;
        }
        FileManager fileManager = manager.getFileManager();
        for (PsiFile cached : fileManager.getAllCachedFiles()) {
          VirtualFile file = cached.getVirtualFile();
          for (VirtualFile root : files) {
            if (file != null && (root.equals(file) || recursive && isAncestor(root, file, true))) {
              fileManager.setViewProvider(file, null);
              forgetDocument(file);
            }
          }
        }
        manager.dropResolveCaches();
        ((PsiModificationTrackerImpl) manager.getModificationTracker()).incCounter();
      }
    });
  }

  /**
   * Drops the file's document, which the core's document manager keeps on the file, so the next one
   * holds the text on disk (the core's documents cannot be edited: they lack the diff classes).
   */
  @SuppressWarnings("unchecked")
  private static void forgetDocument(@NotNull VirtualFile file) {
    Key<?> document = Key.findKeyByName("MOCK_DOC_KEY");
    if (document != null) {
      file.putUserData((Key<Object>) document, null);
    }
  }
}
